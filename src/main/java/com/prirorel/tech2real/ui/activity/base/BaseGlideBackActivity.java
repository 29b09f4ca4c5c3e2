/*
 * Adds swipe-right-to-go-back to BaseActivity. Every touch reaches the gesture detector through
 * dispatchTouchEvent, and a mostly horizontal rightward fling longer than 100 px calls
 * onBackPressed. Closing plays the out_from_right animation.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import prirorel.tech2real.R;

public class BaseGlideBackActivity extends BaseActivity {
    protected GestureDetectorCompat gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetectorCompat(this, new ActivityGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.out_from_right);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fed before child views handle the event, so flings that start over children are still
        // seen; dispatch then continues normally.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private class ActivityGestureListener extends GestureDetector.SimpleOnGestureListener {
        private float minFlingDistance = 100; //最小的触发距离

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // For example, a fling from (50,400) to (250,430) gives x=200 and y=30; since 200 > 30
            // and 200 > 100, the activity goes back.
            float x = e2.getX() - e1.getX();
            float y = e2.getY() - e1.getY();

            /** 向右移动,x>0 且 x>y */
            if (x > Math.abs(y) && x > minFlingDistance) {
                onBackPressed();
                return true;
            }
            return false;
        }
    }
}
