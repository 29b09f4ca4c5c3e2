/*
 * End-to-end run of the launch path. It starts MainActivity, builds the StartupActivity that main
 * launched for a result, advances the clock, and passes that activity's result back to main. It
 * then waits until the screen has loaded, moves the tab indicators into the tab bar, selects the
 * first tab, prints every visible text, and renders the window to a PNG file. The qualifiers make
 * the screen 360 by 640 dp at xhdpi, which is 720 by 1280 px.
 */
package com.prirorel.tech2real;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirorel.tech2real.loginAndRegister.StartupActivity;
import com.prirorel.tech2real.ui.activity.base.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import prirorel.tech2real.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app's MainActivity against the replacement server, prints the texts it
 * shows and saves a picture of it as target/main.png. Run with: mvn test -Dtest=StartMain
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMain extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup runs create, start and resume, during which main launches the startup screen for a
        // result.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult startup = shadowOf(main).getNextStartedActivityForResult();
        // The startup screen is built from the very intent main sent, so it sees the same extras.
        final StartupActivity splash = Robolectric.buildActivity(StartupActivity.class, startup.intent).setup().get();
        // Advances the main looper's clock 2 s, which runs work the startup screen posted with a
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Hands the startup screen's result code and intent back to main, as if the screen had
        // closed.
        shadowOf(main).receiveResult(startup.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than 20 visible texts is taken as the sign that the main screen has filled
                // in from the server.
                return texts(main).size() > 20;
            }
        });
        // Robolectric's TabHost keeps the tab indicators in the host itself: put them in the tab bar.
        FragmentTabHost host = (FragmentTabHost) main.findViewById(R.id.tab_host);
        // Each tab_text's parent is the whole indicator. It gets weight 1, so the indicators share
        // the bar width equally.
        for (View text : findAll(host, R.id.tab_text)) {
            View tab = (View) text.getParent();
            ((ViewGroup) tab.getParent()).removeView(tab);
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            host.getTabWidget().addView(tab);
        }
        host.getTabWidget().setCurrentTab(0);
        // Calls main's own tab handler directly, so the screen reflects the current tab.
        main.onTabChanged(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (String t : texts(main)) {
            System.out.println("screen: " + t);
        }
        View decor = main.getWindow().getDecorView();
        // The bitmap has the decor's laid-out size. With NATIVE graphics mode, draw produces real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        FileOutputStream out = new FileOutputStream("target/main.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: saved target/main.png");
    }
}
