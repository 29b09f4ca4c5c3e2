/*
 * Polls the server for new messages in the background. setServiceAlarm(true) registers a repeating
 * alarm that starts this service every 30 seconds. Each start runs onHandleIntent, which calls the
 * inherited notifyNewMessages only when background data is enabled and a network is active.
 */
package com.prirorel.tech2real.biz.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class CheckClubUpdateService extends BaseVersionService {
	
	private static final String TAG = "CheckClubUpdateService";
	
	/**
	 * 30 seconds interval.
	 */
	private static final int INTERVAL_MILLIS = 30 * 1000;

	/**
	 * Android creates services through this no-argument constructor; the tag becomes the worker
	 * thread name.
	 */
	public CheckClubUpdateService() {
		super(TAG);
	}
	
	public CheckClubUpdateService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		Log.i(TAG, "Received an intent:" + intent);
		final ConnectivityManager cm = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean backgroundAllowed = false;
		if (cm.getBackgroundDataSetting() &&
				cm.getActiveNetworkInfo() != null) {
			backgroundAllowed = true;			
		}
		
		if (!backgroundAllowed) {
			Log.i(TAG, "Network not available.......");
			return;
		}
		notifyNewMessages();
	}
	
	public static void setServiceAlarm(Context context, boolean isOn){
		Log.i(TAG, "setServiceAlarm start.....");
		Intent i = new Intent(context, CheckClubUpdateService.class);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (isOn) {		
			// RTC fires on wall-clock time without waking the device; the first run is immediate,
			// then every 30000 ms.
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
					INTERVAL_MILLIS, pi);		
		} else {
			alarmManager.cancel(pi);
			pi.cancel();
		}
	}

}
