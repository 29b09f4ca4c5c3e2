// Stand-in for the handmark Android-PullToRefresh library (com.handmark.pulltorefresh.library), which is not available here.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout around a refreshable view. Dragging down while the view is at its start, or up
 * while it is at its end, past a threshold and letting go calls the listener; the label stays on
 * "refreshing" until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> refreshListener;
    private T refreshableView;
    /** Label rows for the start (placed by the subclass) and the end (below the view). */
    protected final LoadingLabel startLabel;
    protected final LoadingLabel endLabel;
    private boolean refreshing = false;
    /** The label being pulled, or null when no pull is in progress. */
    private LoadingLabel pulling;
    private float downY;
    private final int touchSlop;
    private final float pullThreshold;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The refresh here fires once the finger has moved a fixed 60 dp. The library instead
        // compares the pull, damped by a friction factor, with the size of the header or footer.
        pullThreshold = 60 * getResources().getDisplayMetrics().density;
        // Fixed Chinese texts; the library loads its default labels from its own string resources.
        startLabel = new LoadingLabel(context, "下拉刷新", "松开刷新", "正在刷新...");
        endLabel = new LoadingLabel(context, "上拉加载", "松开加载", "正在加载...");
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(endLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Only OnRefreshListener2 is accepted here; the library also has an overload for the
     * single-callback OnRefreshListener.
     */
    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence pullLabel) {
                if (includeStart) startLabel.pullLabel = pullLabel;
                if (includeEnd) endLabel.pullLabel = pullLabel;
            }

            @Override
            public void setReleaseLabel(CharSequence releaseLabel) {
                if (includeStart) startLabel.releaseLabel = releaseLabel;
                if (includeEnd) endLabel.releaseLabel = releaseLabel;
            }
        };
    }

    /**
     * Ends the refresh started by a pull and hides the labels.
     */
    public final void onRefreshComplete() {
        // The labels vanish at once; the library instead scrolls the revealed header or footer
        // smoothly back out of view.
        refreshing = false;
        startLabel.hide();
        endLabel.hide();
    }

    private boolean canPullStart() {
        return (mode == Mode.PULL_FROM_START || mode == Mode.BOTH) && isReadyForPullStart();
    }

    private boolean canPullEnd() {
        return (mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && isReadyForPullEnd();
    }

    /**
     * Starts a pull when the drag passes the touch slop in a direction the view is ready for.
     */
    private boolean startPull(float dy) {
        if (!refreshing && pulling == null) {
            if (dy > touchSlop && canPullStart()) {
                pulling = startLabel;
            } else if (dy < -touchSlop && canPullEnd()) {
                pulling = endLabel;
            }
        }
        return pulling != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startPull(event.getY() - downY);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child takes the touch, e.g. while the list is hidden as empty.
                downY = event.getY();
                pulling = null;
                return mode != Mode.DISABLED;
            case MotionEvent.ACTION_MOVE:
                if (startPull(dy)) {
                    // Only the label text changes here; the library scrolls the whole layout with
                    // the finger to reveal the loading row.
                    pulling.show(Math.abs(dy) >= pullThreshold ? pulling.releaseLabel : pulling.pullLabel);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pulling != null && Math.abs(dy) >= pullThreshold) {
                    refreshing = true;
                    pulling.show(pulling.refreshingLabel);
                    boolean fromStart = pulling == startLabel;
                    pulling = null;
                    if (refreshListener != null) {
                        if (fromStart) {
                            refreshListener.onPullDownToRefresh(this);
                        } else {
                            refreshListener.onPullUpToRefresh(this);
                        }
                    }
                    return true;
                }
                // fall through: a short pull is dropped
            case MotionEvent.ACTION_CANCEL:
                if (pulling != null) {
                    pulling.hide();
                    pulling = null;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A row holding one label; its text is hidden (GONE) while idle, so the row takes no space.
     */
    protected static class LoadingLabel extends FrameLayout {
        CharSequence pullLabel;
        CharSequence releaseLabel;
        CharSequence refreshingLabel;
        private final TextView text;

        LoadingLabel(Context context, CharSequence pullLabel, CharSequence releaseLabel,
                     CharSequence refreshingLabel) {
            super(context);
            this.pullLabel = pullLabel;
            this.releaseLabel = releaseLabel;
            this.refreshingLabel = refreshingLabel;
            text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            text.setPadding(0, padding, 0, padding);
            text.setVisibility(GONE);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        void show(CharSequence label) {
            text.setText(label);
            text.setVisibility(VISIBLE);
        }

        void hide() {
            text.setVisibility(GONE);
        }
    }
}
