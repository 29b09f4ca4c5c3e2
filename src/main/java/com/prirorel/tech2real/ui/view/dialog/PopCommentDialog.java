/*
 * Bottom sheet for sending a comment or a reply. Callers call setParams, and for replies
 * setMode(1) and setReplyName, before show. show picks the hint from the mode. Send checks the
 * text, shows the host's loading dialog, queues one request on the application's task queue and
 * closes at once. The reply arrives later at the host activity, which must implement
 * RequestHelper.DownBack.
 */
package com.prirorel.tech2real.ui.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

/**
 * Bottom dialog for writing a comment. keys holds four parameter names, the last for the text;
 * values holds the method name and the values of the first three keys. The request reports to the
 * host activity, which also hides the loading dialog shown here.
 */
public class PopCommentDialog extends Dialog {
    private Activity host;
    private EditText commentEdit;
    private String[] keys;
    private String[] values;
    /**
     * 0: comment on the article or topic; 1: answer the reply named by setReplyName.
     */
    private int mode = 0;
    private String replyName;

    public PopCommentDialog(Activity host) {
        super(host);
        this.host = host;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pop_comment_dialog);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Opens the soft keyboard together with the dialog, so the user can type at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    public void setParams(String[] keys, String[] values) {
        this.keys = keys;
        this.values = values;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setReplyName(String replyName) {
        this.replyName = replyName;
    }

    @Override
    public void show() {
        // The hint is chosen on every show, so a dialog reused across modes always shows the
        // current one.
        if (mode == 1) {
            commentEdit.setHint("回复" + replyName + "：");
        } else {
            commentEdit.setHint(R.string.reply_hint);
        }
        super.show();
    }

    private void send() {
        String text = commentEdit.getText().toString().trim();
        // Text that is empty after trimming only gets a toast; no request is made and the dialog
        // stays open.
        if (text.isEmpty()) {
            StrUtil.showToast(host, "评论内容不能为空");
            return;
        }
        // Only a BaseActivity host has a loading dialog to show.
        if (host instanceof BaseActivity) {
            ((BaseActivity) host).showLoading();
        }
        // The host is cast to the callback type, so a host without RequestHelper.DownBack throws a
        // ClassCastException here.
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(host, (RequestHelper.DownBack) host,
                Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", values[0]);
        // keys needs four entries and values four. With keys {"a","b","c","d"} and values
        // {"m","1","2","3"}, the params become method=m, a=1, b=2, c=3 and d=the text.
        for (int i = 0; i < 3; i++) {
            task.addParam(keys[i], values[i + 1]);
        }
        task.addParam(keys[3], text);
        SOApplication.getInstance().addTask(task);
        // Cleared and dismissed without waiting for the reply, so the next open starts with an
        // empty field.
        commentEdit.setText("");
        dismiss();
    }
}
