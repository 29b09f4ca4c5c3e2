/*
 * Header for the pull-to-refresh list that starts at zero height and is grown by setVisiableHeight
 * as the user pulls. Its content sits against the bottom edge, so the part revealed while pulling
 * is the bottom of the header. setState moves between normal, ready and refreshing. It flips the
 * arrow with a 180 ms rotation and swaps it for a progress bar while refreshing.
 */
package com.prirorel.tech2real.my.collection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import prirorel.tech2real.R;

/**
 * Header for pull refresh list view.
 *
 */
public class PullToRefreshListHeader extends LinearLayout {

    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_REFRESHING = 2;

    private LinearLayout container;
    private ImageView arrow;
    private ProgressBar progressBar;
    private TextView hintText;

    /**
     * Last state applied; setState compares against it to choose the arrow animation.
     */
    private int state = STATE_NORMAL;

    private Animation rotateUp;
    private Animation rotateDown;

    /**
     * Duration in milliseconds of both arrow rotations.
     */
    private final int rotateDuration = 180;

    public PullToRefreshListHeader(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 初始状态无0高度的显示
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0);
        container = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.xlistview_header, null);
        addView(container, lp);
        setGravity(Gravity.BOTTOM); // 将空间内的组件设置于底部

        // These ids are found through this view after addView, since container is now its child.
        arrow = (ImageView) findViewById(R.id.xlistview_header_arrow);
        hintText = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

        // 设置向上旋转动画
        rotateUp = new RotateAnimation(0.0f, -180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateUp.setDuration(rotateDuration); // 动画持续时间
        rotateUp.setFillAfter(true); // fillAfter = true时动画将在结束后保持结束时的状态，fillBefore = true时 动画将在开始前执行开始时的状态
        // 设置向下旋转动画
        rotateDown = new RotateAnimation(-180.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        // rotateDown starts at -180 degrees, where rotateUp leaves the arrow, so the flip back has
        // no jump.
        rotateDown.setDuration(rotateDuration);
        rotateDown.setFillAfter(true);
    }

    public void setState(int newState) {
        // No update
        if (newState == state) {
            return;
        }

        // Example: going from READY to REFRESHING stops and hides the arrow, and the switch below
        // then only sets the refreshing label.
        if (newState == STATE_REFRESHING) { // 显示进度
            arrow.clearAnimation();
            arrow.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else { // 显示箭头图片
            arrow.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        switch (newState) {
            case STATE_NORMAL:
                // Coming back from READY flips the arrow down again. Coming from REFRESHING, the
                // arrow was already cleared and is just shown unrotated.
                if (state == STATE_READY) {
                    arrow.startAnimation(rotateDown);
                }
                if (state == STATE_REFRESHING) {
                    arrow.clearAnimation();
                }
                hintText.setText(R.string.pull_to_refresh_pull_label);
                break;
            case STATE_READY:
                if (state != STATE_READY) {
                    arrow.clearAnimation();
                    arrow.startAnimation(rotateUp);
                    hintText.setText(R.string.pull_to_refresh_release_label);
                }
                break;
            case STATE_REFRESHING:
                hintText.setText(R.string.pull_to_refresh_refreshing_label);
                break;
            default:
        }

        state = newState;
    }

    /**
     * Negative heights are clamped to 0, which hides the header fully.
     */
    public void setVisiableHeight(int height) {
        if (height < 0)
            height = 0;
        LayoutParams lp = (LayoutParams) container
                .getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    /**
     * Reads the laid-out height, so right after setVisiableHeight it can still return the old
     * value until the next layout pass.
     */
    public int getVisiableHeight() {
        return container.getHeight();
    }

}
