/*
 * Keeps a process-wide singleton and the application context, both set in onCreate, and runs
 * network requests one at a time on a background thread. addTask fills task.response there through
 * JSONUtil.requestJson, then moves to the main looper and calls the task's onRequestResult. The
 * static flags are plain shared getters and setters with no logic of their own. getInstance and
 * getAppContext return null until onCreate has run.
 */
package com.prirorel.tech2real;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.util.JSONUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application: holds the app context, the request queue and a few app-wide flags.
 */
public class SOApplication extends Application {

    private static SOApplication instance;
    private static Context appContext;

    private static boolean hasNewVersion = false;
    private static boolean hasNewMessages = false;
    private static boolean updateNotified = false;

    /**
     * One background thread runs the requests in the order they were added.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so callbacks always run on the UI thread, whichever thread called
     * addTask.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
    }

    public static SOApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Posts the task's params to its url off the main thread. The reply (null on any failure) is
     * put in task.response and the callback's onRequestResult runs on the main thread, unless the
     * owner is a fragment that has left its activity meanwhile.
     */
    public void addTask(final RequestHelper.Pdtask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the single executor thread, so a slow request delays every task queued
                // after it.
                task.response = JSONUtil.requestJson(task.url, task.params, null, 0L);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A fragment with no activity gets no callback, so the callback never
                        // touches a detached screen. The response stays stored on the task.
                        if (task.owner instanceof Fragment && ((Fragment) task.owner).getActivity() == null) {
                            return;
                        }
                        task.callback.onRequestResult(task);
                    }
                });
            }
        });
    }

    public static void setHasNewVersion(boolean value) {
        hasNewVersion = value;
    }

    public static boolean hasNewVersion() {
        return hasNewVersion;
    }

    public static void setHasNewMessages(boolean value) {
        hasNewMessages = value;
    }

    public static boolean hasNewMessages() {
        return hasNewMessages;
    }

    public static void setUpdateNotified(boolean value) {
        updateNotified = value;
    }

    public static boolean isUpdateNotified() {
        return updateNotified;
    }
}
