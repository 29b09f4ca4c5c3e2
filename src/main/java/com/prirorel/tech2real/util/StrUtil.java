/*
 * Static helpers for toasts, asset-path prefixes, MD5 hex digests, starting an APK install, and
 * turning missing text into an empty display string.
 */
package com.prirorel.tech2real.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;

/**
 * 字符串及提示工具
 */
public class StrUtil {
    /**
     * Image paths with this prefix name a file under the app's assets.
     */
    private static final String ASSET_PREFIX = "assets://";

    /**
     * Shows a short toast. Safe from any thread: off the main thread it is posted to it.
     */
    public static void showToast(final Context context, final String msg) {
        // Checks whether the current thread is the main thread; a toast must be created on the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static boolean isAssetPath(String path) {
        return path != null && path.startsWith(ASSET_PREFIX);
    }

    /**
     * "assets://a/b.png" gives "a/b.png", the name AssetManager.open takes.
     */
    public static String getAssetPath(String path) {
        // Only meaningful when isAssetPath is true. It cuts the 9 characters of the prefix without
        // checking them.
        return path.substring(ASSET_PREFIX.length());
    }

    /**
     * Hex MD5 of the text.
     */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes)
                builder.append(String.format("%02x", b & 0xff));
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // If hashing fails, the result is the decimal String hashCode, which is not in the hex
            // format of a normal result.
            return String.valueOf(text.hashCode());
        }
    }

    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Required when the context is not an Activity, because starting an activity from outside
        // one needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A missing value (null or the text "null") shows as empty.
     */
    public static String toDisplayText(String text) {
        // The comparison is case-sensitive, so "NULL" is returned as it is.
        if (text == null || text.equals("null"))
            return "";
        return text;
    }
}
