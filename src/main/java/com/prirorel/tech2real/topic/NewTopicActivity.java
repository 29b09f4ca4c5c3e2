/*
 * Lets the user write a new topic with a title, a body and a board, and sends it to the server.
 * The board comes first from the launching intent; picking one in NewTopicBoardSelectActivity
 * replaces it, and that result fills boardGuid and the board label. Two text watchers strip
 * size-changing styles, show the characters left and cut input past the title and content limits.
 * The commit button checks title, content and board in that order. If all pass, submitTopic queues
 * the request and shows a loading dialog, and onRequestResult then dismisses it and either closes
 * the screen or shows a toast.
 */
package com.prirorel.tech2real.topic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

public class NewTopicActivity extends BaseGlideBackActivity {
    Intent intent;
    TextView boardNameView;
    /**
     * Holds the chosen board's guid. It becomes null when the intent or the picker result lacks
     * the extra, and the commit check allows for that.
     */
    String boardGuid = "";
    /**
     * Limits count characters as Editable.length() counts them, in UTF-16 units.
     */
    int maxContentLength = 200;
    int maxTitleLength = 16;
    EditText titleEdit, contentEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.topic_new);
        initViews();
    }
    private void initViews() {
        ((TextView) findViewById(R.id.titleTextView)).setText("新的话题");
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Title
        final TextView titleLengthView = (TextView) findViewById(R.id.title_left_words);
        titleEdit = (EditText) findViewById(R.id.new_topic_title);
        titleEdit.addTextChangedListener(new TextWatcher() {
            // text holds the same Editable that afterTextChanged later receives, so by then its
            // length is already the post-edit length.
            private CharSequence text;
            private int editStart;
            private int editCursor;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = s;
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                editStart = titleEdit.getSelectionStart();
                editCursor = titleEdit.getSelectionEnd();
                // 消除SPAN
                MetricAffectingSpan[] spans = s.getSpans(0, s.length(), MetricAffectingSpan.class);
                for (CharacterStyle span : spans) {
                    s.removeSpan(span);
                }
                // 设置剩余

                titleLengthView.setText(String.valueOf(maxTitleLength - s.length()));
                // Over the limit, the character just before the cursor is removed. Typing a 17th
                // character at the end gives cursor 17 and deletes the range 16 to 17. setText
                // runs this watcher again on the shorter text.
                if (text.length() > maxTitleLength) {
                    s.delete(editStart - 1, editCursor);
                    titleEdit.setText(s);
                }
                // Puts the cursor back at the selection end that was read before the edits and
                // setText.
                titleEdit.setSelection(editCursor);
            }
        });
        // Board name
        boardNameView = (TextView) findViewById(R.id.board_name);
        findViewById(R.id.new_topic_board).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NewTopicActivity.this, NewTopicBoardSelectActivity.class);
                // onActivityResult does not check request code 0, so it takes any RESULT_OK reply
                // as a board choice.
                startActivityForResult(intent, 0);
            }
        });
        // Content
        final TextView contentLengthView = (TextView) findViewById(R.id.content_leftWords);
        contentEdit = (EditText) findViewById(R.id.new_topic_content);
        contentEdit.addTextChangedListener(new TextWatcher() {

            private CharSequence text;
            private int editStart;
            private int editCursor;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: with 150 characters of body, the label shows 50 left.
                contentLengthView.setText("剩余"+String.valueOf(maxContentLength - s.length())+"字");
                editStart = contentEdit.getSelectionStart();
                editCursor = contentEdit.getSelectionEnd();
                // 消除SPAN
                MetricAffectingSpan[] spans = s.getSpans(0, s.length(), MetricAffectingSpan.class);
                for (CharacterStyle span : spans) {
                    s.removeSpan(span);
                }

                if (text.length() > maxContentLength) {
                    s.delete(editStart - 1, editCursor);
                    contentEdit.setText(s);
                }
                contentEdit.setSelection(editCursor);
            }
        });
        // Commit button
        TextView commitButton = (TextView) findViewById(R.id.commit_new_topic);
        commitButton.setVisibility(View.VISIBLE);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed before the check, so a field holding only spaces counts as
                // empty and is cleared after the toast.
                String title = titleEdit.getText().toString().trim();
                if (!title.isEmpty()) {
                    String content = contentEdit.getText().toString().trim();
                    if (!content.isEmpty()) {
                        // The board is checked last, so a missing title is reported first even
                        // when everything else is missing too.
                        if (boardGuid != null && !boardGuid.isEmpty()) {
                            submitTopic();
                        }
                        else {
                            StrUtil.showToast(NewTopicActivity.this, "类别不能为空");
                        }
                    }
                    else {
                        StrUtil.showToast(NewTopicActivity.this, "描述不能为空");
                        contentEdit.setText("");
                    }
                }
                else {
                    StrUtil.showToast(NewTopicActivity.this, "标题不能为空");
                    titleEdit.setText("");
                }
            }
        });
        intent = this.getIntent();
        // The extras use the same "boardGuId" and "boardName" keys that the board picker returns,
        // so both paths fill the same fields.
        boardGuid = intent.getStringExtra("boardGuId");
        boardNameView.setText(intent.getStringExtra("boardName"));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boardNameView.setText(intent.getStringExtra("boardName"));
                    boardGuid = intent.getStringExtra("boardGuId");
                }
            });
        }
    }
    /**
     * Sends the trimmed title and content with the board and the current user's guid. showLoading
     * runs after the task is queued, and onRequestResult must dismiss it.
     */
    final void submitTopic() {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this,this,Constants.apiUrl,
                null,5, null, 0L,true);
        task.addParam("method", "createProductTopic");
        task.addParam("product_guid", Constants.productGuid);
        task.addParam("board_guid" ,boardGuid);
        task.addParam("create_user_guid", UserMangerHelper.getUserGuid());
        task.addParam("title", titleEdit.getText().toString().trim());
        task.addParam("content", contentEdit.getText().toString().trim());
        SOApplication.getInstance().addTask(task);
        this.showLoading();
    }
    /**
     * Code 200 marks the 话题 tab's current board for a reload and closes the screen. Otherwise the
     * toast shows the server's message, or the network-error string when no response arrived.
     */
    @Override
    public void onRequestResult(RequestHelper.Pdtask request) {
        String result_tip = this.getString(R.string.net_connect_wrong);
        boolean result = false;
        if(request.response != null){
            int code = request.response.optInt("code");
            if(code == 200){
                result = true;
                TopicFragment.needRefresh = true;
            }else{
                result_tip = request.response.optString("message");
            }
        }
        // The dialog is dismissed on every path, before the screen either closes or shows a toast.
        this.dismissProgressDialog();
        if(result)
        {
            this.finish();
        }
        else
        {
            StrUtil.showToast(this, result_tip);
        }
        // The base handler runs last, after this screen may already have started finishing.
        super.onRequestResult(request);
    }
}
