/*
 * Checks how FlowLayout places four chips, each 40 px tall and of a fixed width. It first measures
 * the layout at an exact width of 300 and lays it out by hand, so the chips must wrap, then
 * compares each chip's left and top and the layout's height with worked values. It then puts the
 * same layout in a HorizontalScrollView shown by the activity and lets the main looper run, where
 * the chips are expected side by side on one line.
 */
package com.prirorel.tech2real.ui.view.layout;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.prirorel.tech2real.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FlowLayoutTest extends AppTestBase {

    @Test
    public void wrapsChildrenIntoLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowLayout flow = new FlowLayout(activity, null);
        int[] widths = {120, 150, 100, 220};
        for (int width : widths) {
            TextView chip = new TextView(activity);
            chip.setWidth(width);
            chip.setHeight(40);
            flow.addView(chip);
        }
        // EXACTLY pins the width at 300, the limit the wrapping is checked against; AT_MOST 500
        // lets the height shrink to the wrapped lines instead of filling 500.
        flow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // Child left and top values are only set by layout, so it must run before the assertions
        // read them.
        flow.layout(0, 0, 300, flow.getMeasuredHeight());
        // lines: [120, 150] [100] [220]: 100 + 220 passes 300
        int[][] expected = {{0, 0}, {120, 0}, {0, 40}, {0, 80}};
        // A left is the sum of the earlier chip widths on its line, 0 then 120, and a top is the
        // line index times 40, which also shows that no gap is added between chips or lines.
        for (int i = 0; i < expected.length; i++) {
            assertEquals("left of " + i, expected[i][0], flow.getChildAt(i).getLeft());
            assertEquals("top of " + i, expected[i][1], flow.getChildAt(i).getTop());
        }
        // Three lines of 40 px give 120.
        assertEquals(120, flow.getMeasuredHeight());

        // in a horizontally scrolling parent the chips stay on one line
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        // HorizontalScrollView measures its child with an unspecified width, so nothing forces a
        // wrap.
        scroll.addView(flow);
        activity.setContentView(scroll);
        // Idling the main looper runs the tasks posted on it, including the layout pass for the
        // new content view, before the sizes are read.
        shadowOf(Looper.getMainLooper()).idle();
        // One line is the sum of all widths, 120 + 150 + 100 + 220 = 590, and the fourth chip
        // starts after the first three at 120 + 150 + 100 = 370.
        assertEquals(590, flow.getMeasuredWidth());
        assertEquals(370, flow.getChildAt(3).getLeft());
        assertEquals(0, flow.getChildAt(3).getTop());
    }
}
