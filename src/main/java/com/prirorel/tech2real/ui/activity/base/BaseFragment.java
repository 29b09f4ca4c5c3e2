/*
 * Fragment counterpart of BaseActivity. It provides empty RequestHelper callbacks for subclasses
 * to override, one reused wait dialog, and a login prompt. Every dialog method goes through
 * getActivity(), so these methods are meant to be called while the fragment is attached, when
 * getActivity() is non-null.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.loginAndRegister.DefaultLoginActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.view.dialog.CustomDialog;

import prirorel.tech2real.R;

public class BaseFragment extends Fragment implements RequestHelper.DownBack {

    /**
     * Taken from SOApplication when the fragment object is constructed, not from the host
     * activity.
     */
    public Context context = SOApplication.getAppContext();

    @Override
    public void onRequestResult(RequestHelper.Pdtask p) {
    }

    @Override
    public void onRequestFailed(RequestHelper.Pdtask p) {
    }

    /**
     * Created on the first show with that show's message and reused afterwards; later calls only
     * update the text and the spinner.
     */
    CustomDialog loadingDialog = null;

    public void showLoading(){
        showProgressDialog("加载中...");
    }
    public void showProgressDialog(final String message) {
        // Posted to the host activity's UI thread, so callers may run on a background thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = CustomDialog.showWaitDialog(getActivity(), message, false);
                }
                // Because it is not cancelable and has no outside-tap listener, neither the back
                // key nor the outside view closes it here.
                loadingDialog.setCancelable(false);
                loadingDialog.findViewById(R.id.outside).setOnClickListener(null);
                loadingDialog.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                TextView view = (TextView) loadingDialog.findViewById(R.id.textView1);
                view.setText(message);
                loadingDialog.show();
            }
        });
    }


    public void dismissProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     *  提示登录弹框
     */
    public void showLoginPrompt() {
        new AlertDialog.Builder(getActivity())
                .setTitle("您尚未登录")
                .setMessage("是否立即登录？")
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 转到登录界面
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), DefaultLoginActivity.class);
                        // This uses the fragment's own startActivityForResult, so the login result
                        // is delivered to this fragment's onActivityResult.
                        startActivityForResult(intent, DefaultLoginActivity.REQUEST_LOGIN_CODE);
                    }
                })
                .setNegativeButton("暂不登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }
}
