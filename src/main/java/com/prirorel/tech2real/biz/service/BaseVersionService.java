/*
 * Base for background IntentServices that poll the server API. Subclasses override onHandleIntent
 * and call one of two checks: notifyNewMessages raises an application-wide flag when messages come
 * back, and showUpdateNotification sends the installed version code and posts a notification when
 * the server answers with success 1. Both requests go through JSONUtil.requestJson to the same API
 * address with the current session GUID.
 */
package com.prirorel.tech2real.biz.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.MainActivity;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.JSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import prirorel.tech2real.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseVersionService extends IntentService {

	private static final String LOG_TAG = "com.prirorel";

	public BaseVersionService(String name) {
		super(name);
	}

	/**
	 * Does nothing here; the subclasses below override it. IntentService runs it on its worker
	 * thread, so the blocking network calls are made off the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	}

	/**
	 * Returns a JSON document containg zero or more messages.
	 * 
	 * @return The parsed JSON document.
	 */
	public JSONObject fetchMessages() {
		// Builds the request as name/value pairs: the method name plus the session and user GUIDs
		// from UserMangerHelper. The result is whatever JSONUtil.requestJson returns, which
		// notifyNewMessages treats as possibly null.
		final String userGuid = UserMangerHelper.getUserGuid();
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("method",
				"checkMessages"));
		parameters.add(new BasicNameValuePair("user_session_guid",
				UserMangerHelper.getUserSessionGuid()));
		parameters.add(new BasicNameValuePair("user_guid", userGuid));
		return JSONUtil.requestJson(Constants.apiUrl, parameters, null, 0L);
	}

	protected void notifyNewMessages() {
		final JSONObject json = fetchMessages();
		// A null response, or one without a results array, leaves the new-message flag untouched.
		// This method only ever sets it to true and never clears it.
		if (json != null) {
			final JSONArray articles = json.optJSONArray("results");
			if (articles != null && articles.length() > 0) {
				SOApplication.setHasNewMessages(true);
			}
			// Logged only when a response arrived, whether or not it held messages.
			Log.i(LOG_TAG, "End of notification.........");
		}
	}

	
	public void showUpdateNotification()
	{
		/*
		 * 不在通知
		 */
		if(SOApplication.isUpdateNotified())
		{
			// Once the application reports the update as already notified, no request is made at
			// all.
			return;
		}
		/*
		 * 请求服务器确定客户端没有最新的
		 */
		JSONObject result=requestVersionInfo();
		if(result==null)
		{
			return;
		}
		/*
		 * 有新的通知用户
		 */		
		JSONObject results=result.optJSONObject("results");
		// A newer version is signalled only by results.success == 1. A missing results object or
		// key counts as no update.
		int success=results==null ? 0 : results.optInt("success");
		if(success!=1)
		{
			return;
		}
		
		// Tapping the notification opens MainActivity; with request code 0 and no flags, an
		// existing matching PendingIntent is reused.
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		Notification notification = new NotificationCompat.Builder(this)
				.setTicker("硬见有新版本啦!")
				.setContentTitle("硬见有新版本啦!")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText("请进入硬见升级。")
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is fixed at 0, so a later notice replaces the earlier one rather
		// than stacking.
		mNM.notify(0, notification);
		Log.i(LOG_TAG, "End of notification.........");
	}
	
	public static boolean isUpdateScheduled(Context context)
	{
		Intent i = new Intent(context, UpdateVersionService.class);
		// FLAG_NO_CREATE returns null unless a PendingIntent for this intent with request code 0
		// already exists. UpdateVersionService.setServiceAlarm(true) creates one, and
		// setServiceAlarm(false) cancels it.
		PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
		return pi != null;
	}
	
	/*请求服务器是否有新版本
	 * 
	 */
	private JSONObject requestVersionInfo()
	{
		// Stays 0 if the package lookup fails, so the server is then sent local_version_number 0.
		int version = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("method","checkVersionOfAndroidApp"));
		parameters.add(new BasicNameValuePair("user_session_guid",UserMangerHelper.getUserSessionGuid()));	
		parameters.add(new BasicNameValuePair("appid",Constants.clientId));
		parameters.add(new BasicNameValuePair("local_version_number",String.valueOf(version)));		
		return JSONUtil.requestJson(Constants.apiUrl, parameters, null,0L);
	}
	
	
	public byte[] downloadBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // HttpURLConnection usually throws an IOException here for error statuses, so the null
            // return below is reached for other non-200 codes.
            InputStream in = connection.getInputStream();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] buffer = new byte[1024];
            int count;
            // Copies 1 KB at a time until read returns -1 at end of stream.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            bytes.close();
            return bytes.toByteArray();

        } finally {
            // Runs on every exit, including the null return and any IOException.
            connection.disconnect();
        }
    }
	
	 public String downloadText(String url) throws IOException {
	        // Decodes with the platform default charset. Returns null where downloadBytes does.
	        byte[] bytes = downloadBytes(url);
	        return bytes == null ? null : new String(bytes);
	    }
}
