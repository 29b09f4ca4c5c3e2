/*
 * Drives the image crop screen end to end. A 200×100 red PNG is written to the cache directory,
 * and its path and a 60×40 target size are passed as intent extras. The test renders the crop view
 * into a bitmap to check what it draws. It then taps near the view's bottom edge, where the
 * horizontal position picks confirm or cancel, and checks the result code and the written file.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.prirorel.tech2real.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps hold real pixels, so the drawn and decoded colours can be
 * compared.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectImageActivityTest extends AppTestBase {

    private SelectImageActivity open() throws Exception {
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Extra "path" names the source image, and "w" and "h" ask for a 60×40 output.
        Intent intent = new Intent().putExtra("path", file.getPath()).putExtra("w", 60).putExtra("h", 40);
        return Robolectric.buildActivity(SelectImageActivity.class, intent).setup().get();
    }

    /** Draws the crop view as the screen would and returns what it shows. */
    private Bitmap shown(SelectImageActivity activity) {
        // The bitmap is sized to the crop view's laid-out bounds, so the view must have been
        // measured, which setup() ensures.
        Bitmap screen = Bitmap.createBitmap(activity.cutView.getWidth(), activity.cutView.getHeight(), Bitmap.Config.ARGB_8888);
        activity.cutView.draw(new Canvas(screen));
        return screen;
    }

    private void tap(SelectImageActivity activity, float x) {
        // All taps land 10 pixels above the view's bottom. Only x changes between the two buttons.
        float y = activity.cutView.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        // A DOWN followed by an UP 50 ms later at the same point reads as a single tap.
        activity.cutView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.cutView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showsTheImageAndReturnsTheCroppedFile() throws Exception {
        SelectImageActivity activity = open();
        Bitmap screen = shown(activity);
        // Samples the horizontal centre of the drawn view. The red source image must be showing
        // there.
        assertEquals(Color.RED, screen.getPixel(screen.getWidth() / 2, (screen.getHeight() - 48) / 2));

        tap(activity, activity.cutView.getWidth() * 3 / 4f); // 确定
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        FileInputStream in = new FileInputStream(shadowOf(activity).getResultIntent().getStringExtra("path"));
        Bitmap cut = BitmapFactory.decodeStream(in);
        in.close();
        // The saved crop matches the requested 60×40. The centre pixel only needs to be mostly
        // red, which allows for blending during scaling and encoding.
        assertEquals(60, cut.getWidth());
        assertEquals(40, cut.getHeight());
        assertTrue(Color.red(cut.getPixel(30, 20)) > 200 && Color.green(cut.getPixel(30, 20)) < 50);
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        SelectImageActivity activity = open();
        // The view is drawn once before tapping, as in the confirm test.
        shown(activity);
        tap(activity, activity.cutView.getWidth() / 4f); // 取消
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
