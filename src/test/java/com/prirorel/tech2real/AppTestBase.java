/*
 * Robolectric test base. Before each test it starts a stub server and rewrites the app's server
 * URLs in Constants to point at it, so every request in the test reaches that server; after each
 * test it stops the server. Tests drive the main looper through waitFor and waitForToast, and then
 * inspect what the screen shows with texts and findAll.
 */
package com.prirorel.tech2real;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.JSONUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.server.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh replacement server for each test and points the app at it; helpers to wait for
 * replies and to read what a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for every test, so no state carries over between tests.
        server = ApiServer.start(0);
        // These are static fields, so every later request in the test, including ones from the
        // app's own code, goes to this server.
        Constants.apiUrl = server.apiUrl();
        Constants.webBaseUrl = server.baseUrl();
        Constants.fileServerUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs a seed user in through the server's loginByPhone, as the login screen stores it. */
    protected void logIn(String phone, String password) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "loginByPhone"));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("product_guid", "001"));
        // A failed request returns null, so the test fails here with an exception, not later with
        // no user.
        JSONObject reply = JSONUtil.requestJson(Constants.apiUrl, params, null, 0L);
        UserMangerHelper.saveUser(reply.getJSONObject("results").getJSONObject("user"));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the work posted to the main looper, such as toasts posted from worker threads
            // and callbacks to the activity, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // An exception from the condition counts as "not yet", for example when a view is
                // not there yet.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                // The pause gives background request threads time to finish before the next check.
                Thread.sleep(20);
            } catch (Exception e) {
                // not there yet
            }
        }
        // The test fails if the deadline passes without the condition holding.
        fail("condition not reached within 10 s");
    }

    /** Waits until a toast with this text has been shown. */
    public static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** The texts of every shown TextView under the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    /** Every view under root that has this id. */
    public static List<View> findAll(View root, int id) {
        List<View> out = new ArrayList<View>();
        // Includes root itself, then searches depth-first in child order.
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(findAll(g.getChildAt(i), id));
            }
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE, together with everything under it, is skipped.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so only non-empty text counts.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
