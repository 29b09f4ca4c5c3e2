/*
 * A GridView that, when its layout height is wrap_content, replaces the incoming height constraint
 * with a very large AT_MOST bound. The grid can then measure itself at the full height of its
 * contents rather than the height the parent offered.
 */
package com.prirorel.tech2real.ui.view.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AutoGridView extends GridView {
    public AutoGridView(Context context) {
        super(context);
    }

    public AutoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = heightMeasureSpec;
        // With wrap_content, let the grid grow tall enough to show every row
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            // Shifting right by two keeps the size below the two mode bits that MeasureSpec packs
            // into the top of the int; MAX_VALUE itself would spill into the mode field.
            height = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, height);
    }
}
