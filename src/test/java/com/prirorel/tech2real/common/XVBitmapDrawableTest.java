/*
 * Checks that XVBitmapDrawable asks its CGETBITMAP holder for a bitmap on every draw instead of
 * keeping the first one: the holder returns the field current, which the test swaps between two
 * draws. Native graphics mode makes the drawn pixels readable.
 */
package com.prirorel.tech2real.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.prirorel.tech2real.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XVBitmapDrawableTest extends AppTestBase {

    private Bitmap current;

    /**
     * A 10x10 bitmap of one colour, smaller than the 20x20 bounds, so reading pixel (15,15) also
     * shows the image is stretched over the whole bounds.
     */
    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void drawsTheHoldersCurrentBitmap() {
        current = filled(Color.RED);
        XVBitmapDrawable drawable = new XVBitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                new XVBitmapDrawable.CGETBITMAP() {
                    @Override
                    public Bitmap getBitmap() {
                        return current;
                    }
                });
        drawable.setBounds(0, 0, 20, 20);
        Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(screen));
        assertEquals(Color.RED, screen.getPixel(15, 15));

        // Only the field changes; the same drawable, redrawn onto the same canvas target, must now
        // paint blue.
        current = filled(Color.BLUE);
        drawable.draw(new Canvas(screen));
        assertEquals(Color.BLUE, screen.getPixel(15, 15));
    }
}
