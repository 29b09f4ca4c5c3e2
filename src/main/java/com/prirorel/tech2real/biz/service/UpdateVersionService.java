/*
 * Checks the server for a newer app version in the background. setServiceAlarm(true) registers a
 * repeating alarm that starts this service every five minutes (300000 ms). Each run calls the
 * inherited showUpdateNotification only when background data is enabled and a network is active.
 */
package com.prirorel.tech2real.biz.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class UpdateVersionService extends BaseVersionService {
	
	private static final String TAG = "UpdateVersionService";
	
	/**
	 * 5 min interval.
	 */
	private static final int INTERVAL_MILLIS = 5 * 60 * 1000;

	/**
	 * Android creates services through this no-argument constructor; the tag becomes the worker
	 * thread name.
	 */
	public UpdateVersionService() {
		super(TAG);
	}
	
	public UpdateVersionService(String name) {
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
		showUpdateNotification();
	}
	
	public static void setServiceAlarm(Context context, boolean isOn){
		Log.i(TAG, "setServiceAlarm start.....");
		Intent i = new Intent(context, UpdateVersionService.class);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (isOn) {		
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
					INTERVAL_MILLIS, pi);		
		} else {
			// Cancelling the PendingIntent as well as the alarm is what makes isUpdateScheduled
			// report false afterwards.
			alarmManager.cancel(pi);
			pi.cancel();
		}
	}

}
