/*
 * Runs an in-app update: it asks the user whether to update, downloads the APK from apkUrl to
 * external storage on a background thread, then offers to install it. showUpdateDialog is the
 * entry point. Accepting leads through showDownloadProgress to startDownload, which ends in either
 * onDownloadFailed or onDownloadFinished, and both are posted back to the main thread before they
 * touch dialogs. progressDialog is the shared state: it is created before the download starts and
 * cancelled by whichever outcome runs. Declining instead cancels UpdateVersionService, its alarm
 * and its notification, and marks the update as notified.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.biz.service.UpdateVersionService;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.util.StrUtil;

public class VersionUpdate {
	
	BaseActivity activity = null;
	ProgressDialog progressDialog = null;	

	/**
	 * Bound to the main looper so onDownloadFinished can post UI work from the download thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	private String apkUrl;
	
	JSONObject versionInfo;

	public VersionUpdate(BaseActivity activity, JSONObject versionInfo, String apkUrl){
		this.activity = activity;
		this.versionInfo = versionInfo;
		this.apkUrl = apkUrl;
	}
	
	/** 提示对话框 */
	public void showUpdateDialog(final String newVersion) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
				.setTitle("软件更新")
				.setMessage("发现新版本：" + newVersion + "\n是否更新？")
				.setPositiveButton("更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								showDownloadProgress();
							}
						})
				.setNegativeButton("暂不更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent service = new Intent(activity, UpdateVersionService.class);
								activity.stopService(service);
								// PendingIntent.getService returns an existing PendingIntent when
								// one with an equal intent, request code and flags exists, so the
								// alarm cancel and pendingIntent.cancel remove a schedule built
								// the same way.
								PendingIntent pendingIntent = PendingIntent.getService(activity,0,service,0);
								AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
								alarmManager.cancel(pendingIntent);
								pendingIntent.cancel();
								//取消通知栏通知
								NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancel(0);
								
								// Records on the application that the user has already been told
								// about this update.
								SOApplication.setUpdateNotified(true);
							}
						}).create().show();
			}
		});


	}

	final void showDownloadProgress() {

		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle("正在下载");
		progressDialog.setMessage("请稍后...");
		// A spinner rather than a percentage bar, because the copy loop never reports progress.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		startDownload(apkUrl);
	}

	private void startDownload(final String uri) {

		progressDialog.show();

		new Thread() {
			public void run() {

				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(uri);
				HttpResponse response;

				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					Log.isLoggable("DownTag", (int) length);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						File file = new File(
								Environment.getExternalStorageDirectory(),
								Constants.apkFileName);

						try {
							fileOutputStream = new FileOutputStream(file);

							byte[] buf = new byte[1024];
							int ch = -1;
							// Copies in 1 KB chunks until read returns -1 at the end of the
							// stream.
							while ((ch = is.read(buf)) > 0) {
								fileOutputStream.write(buf, 0, ch);
							}
						} finally {
							// The finally block closes both streams even if a write throws, and
							// this happens before the size check reads the file length.
							is.close();
							if (fileOutputStream != null)
								fileOutputStream.close();
						}
						
						// Any file under 1024 bytes counts as a failed download. For example, a
						// 300-byte body saved from the URL is reported as a failure and is not
						// offered for install.
						if (file.length() < 1024){
							onDownloadFailed();
						}else{
							onDownloadFinished();
						}

					} else {
						throw new RuntimeException("isStream is null");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					onDownloadFailed();
				} catch (IOException e) {
					e.printStackTrace();
					onDownloadFailed();
				}

			}
		}.start();

	}

	final void onDownloadFailed() {
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				progressDialog.cancel();
				StrUtil.showToast(activity, "下载失败");
			}
		});		
	}
	
	final void onDownloadFinished() {
		handler.post(new Runnable() {
			public void run() {
				progressDialog.cancel();
				new AlertDialog.Builder(activity)
						.setTitle("下载完成")
						.setMessage(
								"是否安装新版本 "
										+ versionInfo.optString("versionname"))
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										installApk();
										// Either answer finishes the hosting activity once the
										// dialog closes.
										activity.finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										activity.finish();
									}
								}).create().show();
			}
		});
	}

	final void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Opens the same external-storage file that startDownload writes, so it expects a
		// completed download. FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), Constants.apkFileName)),
				"application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

}
