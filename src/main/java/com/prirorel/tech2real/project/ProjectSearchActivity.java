/*
 * Shows a search box and a set of suggested keywords, and opens ProjectSearchResultActivity with
 * the chosen keyword in its "keyword" extra. onCreate builds the views, then requests page 1 of
 * the keyword list with a page size of 10. onRequestResult stores the "results" array, and
 * showKeywords turns each entry into a tappable text chip in the flow layout, or a single fallback
 * line when there are none. Both the keyboard's search action and a chip tap go through
 * openSearchResult.
 */
package com.prirorel.tech2real.project;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.view.layout.FlowLayout;
import com.prirorel.tech2real.util.StrUtil;
import com.prirorel.tech2real.util.ViewUtil;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectSearchActivity extends BaseGlideBackActivity {
    EditText keywordInput;
    FlowLayout keywordFrame;
    /**
     * Null until a response with status "ok" arrives; showKeywords treats null and empty the same
     * way.
     */
    JSONArray keywords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_search);

        initViews();
        loadKeywords();
    }

    private void initViews() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.project_search).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.titleTextView)).setText("搜索活动");

        keywordInput = (EditText) findViewById(R.id.project_search_text);
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action triggers navigation, and returning false leaves the
                // action unconsumed. The text is passed as is, so an empty box still opens the
                // result screen.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    openSearchResult(keywordInput.getText().toString());
                }
                return false;
            }
        });
        keywordFrame = (FlowLayout) findViewById(R.id.keywords_frame);
    }

    private void loadKeywords() {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "listProjectKeywords");
        task.addParam("product_guid", Constants.productGuid);
        // Fixed to the first page of ten; no further pages are requested.
        task.addParam("page", String.valueOf(1));
        task.addParam("page_size", String.valueOf(10));
        SOApplication.getInstance().addTask(task);
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask task) {
        String message = getString(R.string.net_connect_wrong);
        boolean success = false;
        // Only the keyword request is handled; any other task falls through to the toast with the
        // network error text.
        if (task.getParam("method").equals("listProjectKeywords")) {
            if (task.response != null) {
                // A non-null response counts as success even when status is not "ok". keywords
                // then keeps its previous value, and showKeywords shows the fallback line if it is
                // still null.
                message = task.response.optString("message");
                if (task.response.optString("status").equals("ok")) {
                    keywords = task.response.optJSONArray("results");
                }
                success = true;
            }
        }
        if (success) {
            showKeywords();
        } else {
            StrUtil.showToast(this, message);
        }
        super.onRequestResult(task);
    }

    private void showKeywords() {
        // Posted to the UI thread so the views are built there whichever thread delivers the
        // result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(keywords != null && keywords.length()>0){
                    // Each call appends to keywordFrame without clearing it, one chip per keyword
                    // entry.
                    for (int i=0; i<keywords.length(); i++) {
                        final JSONObject k = keywords.optJSONObject(i);
                        final TextView textView = new TextView(ProjectSearchActivity.this);
                        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                        textView.setText(k.optString("name"));
                        textView.setTextColor(getResources().getColor(R.color.title_text));
                        textView.setBackground(getResources().getDrawable(R.drawable.edit_text));
                        // 8dp of padding on every side, converted to pixels for the current screen
                        // density.
                        int padding = ViewUtil.dpToPx(8.0F);
                        textView.setPadding(padding,padding,padding,padding);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads the chip's own text, which is the keyword's "name" value.
                                openSearchResult(textView.getText().toString());
                            }
                        });
                        keywordFrame.addView(textView);
                    }
                } else{
                    TextView errorMsg= new TextView(ProjectSearchActivity.this);
                    errorMsg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                    errorMsg.setText("关键字神马的没有啦");
                    errorMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    keywordFrame.addView(errorMsg);
                }
            }
        });
    }

    private void openSearchResult(String keyword) {
        Intent intent = new Intent();
        intent.putExtra("keyword", keyword);
        intent.setClass(ProjectSearchActivity.this, ProjectSearchResultActivity.class);
        // Starts a new result screen for each search; this activity is not finished, so back
        // returns to it.
        startActivity(intent);
    }
}
