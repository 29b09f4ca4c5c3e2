/*
 * Covers MainActivity's startup and update handling against the test server. MainActivity starts
 * the splash for result, and the test builds that splash by hand and passes its result back.
 * Meanwhile a version check runs, may show an update dialog, downloads the APK and offers to
 * install it. The tests poll for dialogs, toasts and list texts because the replies arrive off the
 * main thread. The back-key tests check the press-twice-to-leave timing.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;

import com.prirorel.tech2real.AppTestBase;
import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.biz.service.UpdateVersionService;
import com.prirorel.tech2real.loginAndRegister.DefaultLoginActivity;
import com.prirorel.tech2real.loginAndRegister.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndUpdateTest extends AppTestBase {

    /**
     * Both update flags are set through static calls on SOApplication, so each test clears them
     * first. This keeps the dialog and notified state from one test out of the next.
     */
    @Before
    public void resetFlags() {
        SOApplication.setUpdateNotified(false);
        SOApplication.setHasNewVersion(false);
    }

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the latest alert dialog to be a shown one with this title. */
    private AlertDialog waitForDialog(final String title) {
        // Checking isShowing and the title keeps an earlier or dismissed dialog from satisfying
        // the wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Polls until the given text is among the screen's texts, which happens only after the
     * server's list reply has been shown.
     */
    private void waitForText(final MainActivity main, final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(main).contains(text);
            }
        });
    }

    @Test
    public void startShowsSplashThenTabsOnServerData() {
        MainActivity main = startMain();
        // MainActivity launches the splash for a result. The splash is built from that exact
        // intent.
        ShadowActivity.IntentForResult startup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(StartupActivity.class.getName(), startup.intent.getComponent().getClassName());
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class, startup.intent).setup().get();
        // Advancing the clock 2 seconds lets the splash's delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        // The splash's result code is delivered to MainActivity by hand. MainActivity must stay
        // open after a normal splash exit.
        shadowOf(main).receiveResult(startup.intent, shadowOf(splash).getResultCode(), null);
        assertFalse(main.isFinishing());

        // The first tab shows the news list, and tab 1 then loads the product list.
        waitForText(main, "硬件众筹复盘：一次失败的教训");
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(1);
        waitForText(main, "3D打印机套件");
    }

    @Test
    public void splashLoginAndBackReachMain() {
        // the splash's login button (nobody logged in) -> 1000 -> the login screen
        MainActivity main = startMain();
        ShadowActivity.IntentForResult startup = shadowOf(main).getNextStartedActivityForResult();
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class, startup.intent).setup().get();
        splash.findViewById(R.id.startup_login).performClick();
        shadowOf(main).receiveResult(startup.intent, shadowOf(splash).getResultCode(), null);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DefaultLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login screen is started with request code 1110.
        assertEquals(1110, login.requestCode);

        // Back on the splash -> 999 -> MainActivity ends
        MainActivity second = startMain();
        startup = shadowOf(second).getNextStartedActivityForResult();
        splash = Robolectric.buildActivity(StartupActivity.class, startup.intent).setup().get();
        // Pressing back on the splash gives the result that makes MainActivity finish.
        splash.onBackPressed();
        shadowOf(second).receiveResult(startup.intent, shadowOf(splash).getResultCode(), null);
        assertTrue(second.isFinishing());
    }

    @Test
    public void updateDownloadsTheApkAndOffersToInstallIt() {
        MainActivity main = startMain();
        // By default the server offers version 2.0.0, so the update dialog appears on startup.
        AlertDialog dialog = waitForDialog("软件更新");
        assertEquals("发现新版本：2.0.0\n是否更新？", shadowOf(dialog).getMessage().toString());
        assertTrue(SOApplication.hasNewVersion());
        // Consumes the splash start so the next started activity read later is the installer.
        shadowOf(main).getNextStartedActivity(); // the splash

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog = waitForDialog("下载完成");
        assertEquals("是否安装新版本 2.0.0", shadowOf(dialog).getMessage().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "tech2real.apk");
        // The whole 4096-byte download must end up in external storage as tech2real.apk.
        assertEquals(4096, apk.length());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the work posted by the install click runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // MainActivity finishes once the installer has been launched.
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadUnder1024BytesFails() {
        // A 100-byte APK is below the 1024-byte minimum, so the download is reported as failed.
        server.setApkSize(100);
        startMain();
        AlertDialog dialog = waitForDialog("软件更新");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("下载失败");
    }

    @Test
    public void aDroppedDownloadClosesTheSpinnerAndSaysSo() {
        startMain();
        AlertDialog dialog = waitForDialog("软件更新");
        // Stopping the server after the dialog shows but before the click makes the download
        // request fail. The progress dialog must then be dismissed rather than left spinning.
        server.stop();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("下载失败");
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notNowCancelsTheUpdateAlarmAndNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 0 beforehand so the test can see that declining removes it.
        nm.notify(0, new Notification());
        startMain();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Starting MainActivity has scheduled an alarm aimed at UpdateVersionService.
        assertTrue(hasAlarmFor(alarms, UpdateVersionService.class));

        AlertDialog dialog = waitForDialog("软件更新");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hasAlarmFor(alarms, UpdateVersionService.class));
        assertNull(shadowOf(nm).getNotification(0));
        assertTrue(SOApplication.isUpdateNotified());
    }

    /**
     * Returns true if any scheduled alarm's PendingIntent targets the given class by component
     * name. Intents with no component are skipped.
     */
    private static boolean hasAlarmFor(ShadowAlarmManager alarms, Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent() != null && saved.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void noDialogWithoutANewerVersion() {
        // Version code 1 is not newer than the installed app, so no update is offered.
        server.setVersion(1, "1.0.0");
        MainActivity main = startMain();
        // the version reply comes before the first tab's list, on the one request thread
        waitForText(main, "硬件众筹复盘：一次失败的教训");
        Dialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(latest);
        assertFalse(SOApplication.hasNewVersion());
    }

    @Test
    public void noDialogWhenTheServerHasTheInstalledVersion() {
        MainActivity main;
        synchronized (server) { // holds the server's reply until the app is at version 2 too
            main = startMain();
            // The installed versionCode is raised to 2 while the server is held, so the check
            // compares the server's default version against an equal one.
            shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
        }
        waitForText(main, "硬件众筹复盘：一次失败的教训");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(SOApplication.hasNewVersion());
    }

    @Test
    public void backTwiceWithinASecondGoesHome() {
        MainActivity main = startMain();
        shadowOf(main).getNextStartedActivity(); // the splash
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back press shows only the hint toast and starts nothing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // after a second the hint starts over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Because 1100 ms is more than a second, this press counts as a first press again. It
        // shows a second toast and still starts nothing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A third press within a second of the previous one sends the user to the home screen. The
        // activity is not finished.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
