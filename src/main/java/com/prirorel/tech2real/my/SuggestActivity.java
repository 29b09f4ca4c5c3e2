/*
 * Collects free-text feedback and sends it as an addFeedback request. Tapping send queues a
 * RequestHelper task on the application unless the text is empty. The reply comes back through
 * onRequestResult, which shows a completion dialog on success or a failure toast, then clears the
 * input and hides the progress dialog.
 */
package com.prirorel.tech2real.my;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.ui.view.dialog.CustomDialog;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

public class SuggestActivity extends BaseGlideBackActivity {
    TextView titleView;
    TextView sendView;
    EditText inputView;
    /**
     * Built once in initViews and reused for every successful submission.
     */
    CustomDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_special);
        initViews();
        clearInput();
    }

    /**
     * Goes through runOnUiThread so any calling thread ends up touching the EditText on the UI
     * thread.
     */
    void clearInput(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputView.setText("");
            }
        });
    }

    void initViews(){
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inputView = (EditText)findViewById(R.id.normal_input);
        sendView = (TextView)findViewById(R.id.sent);
        sendView.setVisibility(View.VISIBLE);
        titleView = (TextView)findViewById(R.id.titleTextView);
        titleView.setText("意见反馈");

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        dialog = new CustomDialog(this);
        dialog.setContentView(R.layout.suggestion_finish_dialog);
        // Not cancelable, so Back cannot dismiss it; only the confirm view wired in
        // onRequestResult closes it.
        dialog.setCancelable(false);
    }



    void submitFeedback(){
        String url = Constants.apiUrl;

        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this,
                url,null, 5, "", 0, true);
        String content = inputView.getText().toString();
        task.addParam("method", "addFeedback");
        task.addParam("product_guid", Constants.productGuid);
        task.addParam("user_guid", UserMangerHelper.getUserGuid());
        task.addParam("user_mobile", UserMangerHelper.getUserMobile());
        task.addParam("content", content);

        // All params are added before this check, but the task is queued only when the text is
        // non-empty; empty text just shows a toast.
        if(content.isEmpty()) {
            StrUtil.showToast(this, "请填写内容");
        }else{
            showProgressDialog("提交中…");
            SOApplication.getInstance().addTask(task);
        }
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask pdtask) {
        boolean success = false;
        try {
            // Success means a code field equal to 200; JSONObject.optInt gives 0 for a missing
            // code, and any exception, such as a null response, counts as failure.
            success = pdtask.response.optInt("code") == 200;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(success){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });

            // Tapping suggest_confirm dismisses the dialog and finishes the activity.
            TextView textView = (TextView)dialog.findViewById(R.id.suggest_confirm);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        }else
            StrUtil.showToast(this, "提交失败");

        // Runs after success and failure alike, so a failed submission also clears the typed text.
        clearInput();
        dismissProgressDialog();
    }
}
