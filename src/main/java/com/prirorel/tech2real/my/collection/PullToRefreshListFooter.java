/*
 * Footer row for the pull-to-refresh list: an inflated layout whose content view can be collapsed,
 * pushed up by a bottom margin, or switched between a text hint and a progress bar. setState picks
 * the hint text or the progress bar from the three state constants. showHint and showProgress
 * switch the same two views but use GONE, which also frees their space.
 */
package com.prirorel.tech2real.my.collection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import prirorel.tech2real.R;

/**
 * Footer for pull refresh list view.
 */
public class PullToRefreshListFooter extends LinearLayout {
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_LOADING = 2;

    private View contentView;
    private View progressBar;
    private TextView hintView;

    public PullToRefreshListFooter(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Each call first hides both views and then shows one; any value other than STATE_READY or
     * STATE_LOADING is handled like STATE_NORMAL.
     */
    public void setState(int state) {
        hintView.setVisibility(INVISIBLE);
        progressBar.setVisibility(INVISIBLE);
        hintView.setVisibility(INVISIBLE);
        if (state == STATE_READY) {
            hintView.setVisibility(VISIBLE);
            hintView.setText("下拉加载更多...");
        } else if (state == STATE_LOADING) {
            progressBar.setVisibility(VISIBLE);
        } else {
            hintView.setVisibility(VISIBLE);
            hintView.setText("加载更多");
        }
    }

    /**
     * Negative heights are ignored, so the current margin stays. The margin is set on the content
     * view, not on the footer itself.
     */
    public void setBottomMargin(int height) {
        if (height < 0)
            return;
        LayoutParams lp = (LayoutParams) contentView
                .getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) contentView
                .getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * normal status
     */
    public void showHint() {
        hintView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    /**
     * loading status
     */
    public void showProgress() {
        hintView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Collapses the content to zero height while the footer stays in the list; show restores
     * wrap-content height.
     */
    public void hide() {
        LayoutParams lp = (LayoutParams) contentView
                .getLayoutParams();
        lp.height = 0;
        contentView.setLayoutParams(lp);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) contentView
                .getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
    }

    /**
     * Both constructors call this, so the three view fields are set from the inflated layout
     * before any other method runs.
     */
    private void init(Context context) {
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.xlistview_footer, null);
        addView(moreView);
        moreView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        contentView = moreView
                .findViewById(R.id.xlistview_footer_content);
        progressBar =  moreView
                .findViewById(R.id.xlistview_footer_progressbar);
        hintView = (TextView) moreView
                .findViewById(R.id.xlistview_footer_hint_textview);
    }
}
