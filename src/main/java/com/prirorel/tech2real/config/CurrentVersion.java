/*
 * Looks up the version code and version name of the installed package named by PACKAGE_NAME, which
 * need not be the calling app's own package.
 */
package com.prirorel.tech2real.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class CurrentVersion {

    public static final String PACKAGE_NAME = "prirorel.HiMaker.tst";

    private static final String TAG = "Config";

    /**
     * Any lookup failure is logged and caught inside, so callers get -1 instead of an exception.
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return versionCode;
    }

    /**
     * Returns an empty string when the lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return versionName;
    }
}
