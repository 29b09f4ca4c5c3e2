/*
 * Runs the two background services directly and checks what each leaves behind: the update check
 * posts a status-bar notification, and the message check sets the app-wide new-messages flag.
 * resetFlags gives every test cleared flags, background data switched on and a shadowed
 * notification manager, so each service starts from the same state. The inherited server supplies
 * the version, user and message data the services read. The tests change that data, the network or
 * the login between runs.
 */
package com.prirorel.tech2real.biz.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.ui.activity.base.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends AppTestBase {

    /**
     * Records every notification the app posts, so tests can read one by id or count them all.
     */
    private ShadowNotificationManager notifications;
    /**
     * Kept in a field so a test can remove the active network between two runs of a service.
     */
    private ConnectivityManager cm;

    @Before
    public void resetFlags() {
        // Both flags are static application state that outlives a single test; clearing them first
        // stops an earlier test's notification or messages from silencing or faking a result here.
        SOApplication.setUpdateNotified(false);
        SOApplication.setHasNewMessages(false);
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // always true on a device since Android 4.0; Robolectric's default is false
        shadowOf(cm).setBackgroundDataSetting(true);
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Creates the service and calls onHandleIntent on the test thread, so the whole check has
     * finished when this returns and its effects can be asserted straight away.
     */
    private static void runUpdateCheck() {
        Robolectric.buildIntentService(UpdateVersionService.class).create().get()
                .onHandleIntent(new Intent());
    }

    private static void runMessageCheck() {
        Robolectric.buildIntentService(CheckClubUpdateService.class).create().get()
                .onHandleIntent(new Intent());
    }

    @Test
    public void updateServiceNotifiesANewerVersion() {
        runUpdateCheck();
        // The newer version is announced as notification id 0, with the same text as ticker and
        // title.
        Notification n = notifications.getNotification(0);
        assertEquals("硬见有新版本啦!", n.tickerText.toString());
        assertEquals("硬见有新版本啦!", shadowOf(n).getContentTitle().toString());
        assertEquals("请进入硬见升级。", shadowOf(n).getContentText().toString());
        // Tapping the notification must lead into MainActivity, read from the intent saved inside
        // its PendingIntent.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void updateServiceStaysSilentWhenNotifiedOfflineOrUpToDate() {
        // Three guards are tried in turn, and each one alone keeps the service quiet: already
        // notified, a server version of 1, and no active network even though version 3 is on
        // offer.
        SOApplication.setUpdateNotified(true);
        runUpdateCheck();
        assertEquals(0, notifications.size());

        // The flag is cleared again so that only the version decides the second case.
        SOApplication.setUpdateNotified(false);
        server.setVersion(1, "1.0.0");
        runUpdateCheck();
        assertEquals(0, notifications.size());

        server.setVersion(3, "3.0.0");
        shadowOf(cm).setActiveNetworkInfo(null);
        runUpdateCheck();
        assertEquals(0, notifications.size());
    }

    @Test
    public void servicesSurviveAnErrorReply() {
        // a broken row or a lost version makes the server answer {"code":500,"message":...}
        server.table("version");
        server.table("users").put("broken");
        // Both services meet the same error reply; the test passes only if neither throws and
        // neither reports anything.
        runUpdateCheck();
        runMessageCheck();
        assertEquals(0, notifications.size());
        assertFalse(SOApplication.hasNewMessages());
    }

    @Test
    public void messageServiceFlagsWaitingMessages() throws Exception {
        // nobody logged in: the server has nothing for the user
        runMessageCheck();
        assertFalse(SOApplication.hasNewMessages());
        // u003 has no messages
        logIn("13700000000", "pass999");
        runMessageCheck();
        assertFalse(SOApplication.hasNewMessages());

        // This account has messages waiting, so the flag turns true only after this login and the
        // next check.
        logIn("13800000000", "abc123");
        runMessageCheck();
        assertTrue(SOApplication.hasNewMessages());
    }
}
