/*
 * Keeps the logged-in user as one JSON string in a private SharedPreferences file. Every getter
 * parses that string again and reads one field with optString, so a missing field gives "".
 * saveUser replaces the stored user, updateUser merges fields into it, and logout removes it.
 * setUserInfo sends changed fields to the server but stores nothing itself. The caller stores the
 * reply, as UpdateHiMakerIdActivity does with updateUser.
 */
package com.prirorel.tech2real.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The logged-in user: the server's user object, stored as is in the SharedPreferences "user".
 */
public class UserMangerHelper {
    /**
     * The preference file and the key inside it share the name "user".
     */
    private static final String PREFS = "user";
    private static final String KEY_USER = "user";
    /** Last phone logged in with; kept on logout to pre-fill the login screen. */
    private static final String KEY_SAVED_PHONE = "savedPhone";

    private static SharedPreferences prefs() {
        // Uses the application context, so these static helpers work from any screen or background
        // code without an activity.
        return SOApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored user, a fresh copy on every call; an empty object when nobody is logged in.
     */
    public static JSONObject getUserInfo() {
        try {
            // A stored string that cannot be parsed also gives an empty object, so callers never
            // receive null.
            return new JSONObject(prefs().getString(KEY_USER, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static boolean isLoggedIn() {
        // Login is judged only by a non-empty "guid" in the stored user, so a stored user without
        // a guid counts as logged out.
        return !getUserGuid().isEmpty();
    }

    public static String getUserGuid() {
        return getUserInfo().optString("guid");
    }

    public static String getUserSessionGuid() {
        return getUserInfo().optString("sessionGuid");
    }

    public static String getLongSession() {
        return getUserInfo().optString("longSession");
    }

    /**
     * The 11 digits of the last phone logged in with, "" if none. The login screen's watcher
     * formats them as "xxx xxxx xxxx".
     */
    public static String getSavedPhone() {
        return prefs().getString(KEY_SAVED_PHONE, "");
    }

    public static String getUserMobile() {
        return getUserInfo().optString("mobile");
    }

    public static String getFaceUrl() {
        return getUserInfo().optString("faceUrl");
    }

    public static String getNickName() {
        return getUserInfo().optString("nickName");
    }

    /** 硬见号, "" until set. */
    public static String getAccountName() {
        return getUserInfo().optString("accountName");
    }

    public static String getEmail() {
        return getUserInfo().optString("email");
    }

    /**
     * Stores a fresh login, replacing any stored user, and remembers its phone.
     */
    public static void saveUser(JSONObject user) {
        // commit writes synchronously, so the new user is readable as soon as this returns. The
        // phone is stored as "" if the user has no "mobile".
        prefs().edit()
                .putString(KEY_USER, user.toString())
                .putString(KEY_SAVED_PHONE, user.optString("mobile"))
                .commit();
    }

    /**
     * Merges the server's user fields into the stored user.
     */
    public static void updateUser(JSONObject user) {
        // Keys in user overwrite the stored ones, and stored keys that user lacks are kept. For
        // example, stored {nickName:a, mobile:m} merged with {nickName:b} gives {nickName:b,
        // mobile:m}.
        JSONObject stored = getUserInfo();
        try {
            Iterator<String> keys = user.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                stored.put(key, user.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The merged object is written back even if the loop stopped early, so fields copied
        // before the failure are kept.
        prefs().edit().putString(KEY_USER, stored.toString()).commit();
    }

    public static void logout() {
        // Only the user is removed. savedPhone stays for the next login screen.
        prefs().edit().remove(KEY_USER).commit();
    }

    /**
     * Sends setUserInfoByGuid with every field of info; the reply goes to callback.
     */
    public static void setUserInfo(JSONObject info, BaseActivity activity, RequestHelper.DownBack callback) {
        // A new task is built on every call, with the caller as owner and callback the one that
        // receives the reply.
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(activity, callback, Constants.apiUrl,
                null, 5, null, 0L, true);
        task.addParam("method", "setUserInfoByGuid");
        // The guid and long session come from the stored user at call time. With nobody logged in,
        // both are sent as "".
        task.addParam("user_guid", getUserGuid());
        task.addParam("long_session", getLongSession());
        Iterator<String> keys = info.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString sends every value as text, so a number 2 is sent as "2".
            task.addParam(key, info.optString(key));
        }
        SOApplication.getInstance().addTask(task);
    }
}
