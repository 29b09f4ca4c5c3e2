/*
 * Base screen for the app's activities. In onCreate it stores a self-reference and a
 * LayoutInflater. It keeps one wait dialog that the show and dismiss methods reuse, and offers a
 * double-press back-to-exit that only applies when exitHint is set. It also brackets each
 * foreground period with MobclickAgent analytics calls and provides a login prompt. The
 * RequestHelper callbacks are empty here, so subclasses override only the ones they use. The
 * dialog methods post their work with runOnUiThread, so any thread may call them, but they rely on
 * activity having been set in onCreate.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prirorel.tech2real.loginAndRegister.DefaultLoginActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.view.dialog.CustomDialog;
import com.umeng.analytics.MobclickAgent;

import prirorel.tech2real.R;

public class BaseActivity extends FragmentActivity implements
        RequestHelper.DownBack {

    /**
     * Set to this in onCreate; the anonymous dialog and listener classes use it as their Context,
     * so it is null before onCreate has run.
     */
    public BaseActivity activity;

    /**
     * 监听系统返回按钮时使用的变量
     */
    private long lastBackPressTime;
    /**
     * When null, the back key falls through to the default handling; when set, it is the toast
     * text shown on the first press of a back pair.
     */
    String exitHint = null;

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        boolean isConsume = true;
        // A press more than 2000 ms after the last recorded one only records the time and shows
        // the hint; a press within 2000 ms finishes the activity. For example, presses at 0 and
        // 1500 ms finish, while presses at 0 and 2500 ms show the hint twice. The key counts as
        // consumed in both cases, because isConsume stays true.
        if (pKeyCode == KeyEvent.KEYCODE_BACK && exitHint != null) {
            if ((System.currentTimeMillis() - this.lastBackPressTime) > 2000) {
                this.lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, exitHint, Toast.LENGTH_LONG).show();
            }else {
                finish();
            }
        }else {
            isConsume = super.onKeyDown(pKeyCode, pEvent);
        }
        return isConsume;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must happen before any dialog method runs, because those methods pass activity to
        // CustomDialog.
        activity = this;
        layoutInflater = LayoutInflater.from(activity);
    }

    /**
     * Assigned in onCreate, so it is null until then.
     */
    protected LayoutInflater layoutInflater;

    @Override
    public void onRequestResult(RequestHelper.Pdtask p) {
    }

    @Override
    public void onRequestFailed(RequestHelper.Pdtask p) {
    }

    public void showLoading(){
        showProgressDialog("加载中...");
    }

    /**
     * Both show variants share this one dialog. It is built once with the first message, and later
     * calls only reconfigure and reshow it.
     */
    CustomDialog loadingDialog = null;

    public void showProgressDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = CustomDialog.showWaitDialog(activity, message, false);
                }
                // Reset on every show because the same instance may have been made cancelable by
                // showCancelableProgressDialog.
                loadingDialog.setCancelable(false);
                // Clears any outside-tap dismiss listener left behind by the cancelable variant.
                loadingDialog.findViewById(R.id.outside).setOnClickListener(null);
                loadingDialog.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                TextView view = (TextView) loadingDialog.findViewById(R.id.textView1);
                view.setText(message);
                loadingDialog.show();
            }
        });
    }

    /**
     * 显示可以取消的 progress dialog
     */
    public void showCancelableProgressDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = CustomDialog.showWaitDialog(activity, message, false);
                }
                loadingDialog.setCancelable(true);
                // Tapping the outside view dismisses the dialog, in addition to the cancelable
                // flag.
                loadingDialog.findViewById(R.id.outside).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadingDialog.dismiss();
                    }
                });
                // The cancelable variant hides the spinner and shows only the message text.
                loadingDialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                TextView view = (TextView) loadingDialog.findViewById(R.id.textView1);
                view.setText(message);
                loadingDialog.show();
            }
        });
    }

    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog stays null until a show method has run, so dismissing before that
                // does nothing.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics session covers only the time this
        // screen is in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     *  提示登录弹框
     */
    public void showLoginPrompt() {
        new AlertDialog.Builder(activity)
                .setTitle("您尚未登录")
                .setMessage("是否立即登录？")
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 转到登录界面
                        Intent intent = new Intent();
                        intent.setClass(activity, DefaultLoginActivity.class);
                        // The login result returns to this activity's onActivityResult under
                        // REQUEST_LOGIN_CODE.
                        startActivityForResult(intent, DefaultLoginActivity.REQUEST_LOGIN_CODE);
                    }
                })
                .setNegativeButton("暂不登录", new DialogInterface.OnClickListener() {
                    // Declining only closes the dialog and does nothing else.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }
}
