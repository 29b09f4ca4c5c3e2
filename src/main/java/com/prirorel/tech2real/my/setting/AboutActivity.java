/*
 * Shows the about screen, with a version label, links to the version log and the agreement screen,
 * and a manual update check. checkVersion reads the installed versionCode, queues a
 * checkVersionOfAndroidApp request and shows a progress dialog. The reply comes back through
 * onRequestResult, which either toasts the server message or opens a VersionUpdate dialog, and
 * always dismisses the progress dialog. A registered DownloadChangeObserver calls
 * updateDownloadProgress on each change, so the dialog follows the DownloadManager entry in
 * downloadId and the APK is installed when it finishes. onDestroy unregisters the receiver and the
 * observer if either is set.
 */
package com.prirorel.tech2real.my.setting;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.TreatyActivity;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.config.CurrentVersion;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.activity.base.VersionUpdate;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONObject;

public class AboutActivity extends BaseGlideBackActivity {
    private DownloadChangeObserver downloadObserver = null;
    /**
     * -1 means no download is being followed, and the field is reset to -1 after a successful
     * install.
     */
    private long downloadId = -1L;
    /**
     * Holds the appVersion object from the last version check reply. It is null when the reply had
     * none, which keeps onRequestResult on the toast branch.
     */
    private JSONObject appVersion = null;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about);

        initViews();
    }

    protected void initViews() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });

        TextView titleTextView = ((TextView) findViewById(R.id.titleTextView));
        titleTextView.setText("关于硬见");

        final TextView versionView = (TextView) findViewById(R.id.version);
        // The full text is shown only after a tap. The first label keeps just the part of the
        // version name before the first underscore, so 2.3.0_b1 shows as 2.3.0 until tapped. Both
        // need Constants.clientId to have at least nine characters, because substring(0, 9) throws
        // otherwise.
        final String versionText = "硬见 " + Constants.clientId.substring(0, 9) + "_" + CurrentVersion.getVersionName(this);
        versionView.setText("硬见 " + Constants.clientId.substring(0, 9) + " " + CurrentVersion.getVersionName(this).split("_")[0] + " " + Constants.testVersionLabel);

        versionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                versionView.setText(versionText);
            }
        });

        findViewById(R.id.checkUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkVersion();
            }
        });

        LinearLayout versionLogLayout = (LinearLayout) findViewById(R.id.versionLog);
        versionLogLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AboutActivity.this, VersionLogActivity.class);
                startActivity(intent);
            }
        });

        TextView treatyView = (TextView) findViewById(R.id.webview_frame);
        treatyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AboutActivity.this, TreatyActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends the installed versionCode to the server so the server can decide whether an update is
     * offered. The answer arrives asynchronously in onRequestResult.
     */
    void checkVersion() {
        int currentVersionCode;
        String pckName = activity.getPackageName();
        try {
            PackageInfo pckInfo;

            pckInfo = activity.getPackageManager().getPackageInfo(pckName, 0);
            currentVersionCode = pckInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to versionCode 1 when the package lookup fails, so the request is still
            // sent.
            currentVersionCode = 1;
        }

        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "checkVersionOfAndroidApp");
        task.addParam("local_version_number", String.valueOf(currentVersionCode));
        task.addParam("appid", Constants.clientId);
        SOApplication.getInstance().addTask(task);
        // The dialog is opened after the task is queued. onRequestResult closes it whatever the
        // reply is.
        showProgressDialog("正在获取版本信息");
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask request) {
        if (request.getParam("method").equals("checkVersionOfAndroidApp")) {
            int statue = 0;
            int newVersionCode = 0;
            int can_update = 0;
            String newVersionName = "", url = "";
            String msg = "没有新版本";
            JSONObject jo;
            if (request.response != null && (jo = request.response.optJSONObject("results")) != null) {
                appVersion = jo.optJSONObject("appVersion");
                if (appVersion == null) {
                    msg = jo.optString("message", msg);
                } else {
                    newVersionCode = appVersion.optInt("versionnum");
                    newVersionName = appVersion.optString("versionname");
                    url = appVersion.optString("fileurl");
                    msg = jo.optString("message", msg);
                    // Only success == 1 allows an update. Otherwise a server message, if present,
                    // replaces the text that will be toasted.
                    if (jo.optInt("success") == 1) {
                        can_update = 1;
                    } else {
                        if (jo.has("message")) {
                            msg = jo.optString("message");
                        }
                    }
                }
                statue = jo.optInt("statue", 0);//statue=1 执行更新，否则跳过弹出提示框
            }
            // The version comparison is reached only when success is 1, an appVersion object
            // exists and statue is 1. If any of these is missing, msg is toasted instead.
            if (can_update == 0 || appVersion == null || statue != 1 || appVersion.optString("fileUrl") == null) {
                StrUtil.showToast(AboutActivity.this, msg);
            } else {
                int currentVersion = 0;
                try {
                    currentVersion = CurrentVersion.getVersionCode(this);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The comparison is strict, so an equal versionCode (42 against 42) counts as no
                // update and clears the app-wide new-version flag.
                if (newVersionCode > currentVersion) {
                    new VersionUpdate(this, appVersion, url).showUpdateDialog(newVersionName);
                } else {//跳过
                    SOApplication.setHasNewVersion(false);
                    StrUtil.showToast(AboutActivity.this, msg);
                }
            }
        }

        // Runs for every request method, so any reply closes the dialog that checkVersion opened.
        dismissProgressDialog();
    }


    /**
     * Looks up the single row for downloadId and reacts to its status. A failure shows a
     * cancelable message. Success installs the file at COLUMN_LOCAL_FILENAME and closes the
     * dialog. A running download rewrites the dialog text with its percentage.
     */
    private void updateDownloadProgress() {
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor c = dm.query(query);
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int totalColumn = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int currentColumn = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

            int totalSize = c.getInt(totalColumn);
            int currentSize = c.getInt(currentColumn);

            switch (status) {
                case DownloadManager.STATUS_RUNNING:
                    break;

                case DownloadManager.STATUS_FAILED:
                    showCancelableProgressDialog("下载失败！");
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    StrUtil.installApk(activity, filename);
                    downloadId = -1L;
                    dismissProgressDialog();
                    break;

                case DownloadManager.STATUS_PAUSED:
                    break;

                case DownloadManager.STATUS_PENDING:
                    break;

                default:
                    break;
            }

            // A percentage is shown only when the size is above one byte. For example, 512 of 2048
            // bytes gives 25. The 100L makes the multiplication run in long.
            if (totalSize > 1) {
                int percent = (int) (currentSize * 100L / totalSize);
                String download = "已完成  " + percent + "%";
                if (status == DownloadManager.STATUS_RUNNING) {
                    showProgressDialog(download);
                }
            }
            c.close();
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (downloadObserver != null) {
            this.getContentResolver().unregisterContentObserver(downloadObserver);
            downloadObserver = null;
        }
        super.onDestroy();
    }


    /**
     * Forwards every content change to updateDownloadProgress, running on the thread of the
     * Handler passed in.
     */
    class DownloadChangeObserver extends ContentObserver {
        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }


        @Override
        public void onChange(boolean selfChange) {
            updateDownloadProgress();
        }
    }
}
