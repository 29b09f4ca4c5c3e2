/*
 * Size helpers for list rows. One estimates how many characters fill a TextView's lines before
 * layout, and the other converts dp to pixels with the system display metrics.
 */
package com.prirorel.tech2real.util;

import android.content.res.Resources;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * 视图尺寸工具
 */
public class ViewUtil {

    /**
     * Number of characters of text that fit into view, measured with the view's paint. A row is
     * not laid out yet when its text is set, so the line width is the screen width less
     * otherWidthDp (the dp the rest of the row takes: image, margins); the lines are the view's
     * maxLines (2 when it sets none). Room for the "…" the callers append is kept on the last line.
     */
    public static int getFitLength(TextView view, String text, int otherWidthDp) {
        TextPaint paint = view.getPaint();
        // Uses the system screen width, not the view's width. For example, 720 px minus 100 dp at
        // density 2 (200 px) gives a 520 px line.
        float lineWidth = Resources.getSystem().getDisplayMetrics().widthPixels - dpToPx(otherWidthDp);
        int lines = view.getMaxLines();
        // TextView reports Integer.MAX_VALUE when no line limit is set, so that value and
        // non-positive ones both fall back to 2.
        if (lines <= 0 || lines == Integer.MAX_VALUE)
            lines = 2;
        int index = 0;
        for (int i = 0; i < lines && index < text.length(); i++) {
            // Only the last line is shortened, by the width of "…". For example, a 520 px line
            // with a 30 px ellipsis leaves 490 px.
            float width = (i == lines - 1) ? lineWidth - paint.measureText("…") : lineWidth;
            // If the other widths leave no room, the count stops at what already fits, which may
            // be 0.
            if (width <= 0)
                break;
            // Each pass adds the number of characters that fit on that line, starting where the
            // last line ended. For example, 20 plus 18 on two lines returns 38.
            index += paint.breakText(text, index, text.length(), true, width, null);
        }
        return index;
    }

    public static int dpToPx(float dp) {
        // The + 0.5 rounds to the nearest pixel. For example, 10 dp at density 2.75 is 27.5, which
        // becomes 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
