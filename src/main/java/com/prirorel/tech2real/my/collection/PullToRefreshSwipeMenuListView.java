/*
 * Extends ListView with a stretchable header and footer and a swipe menu on each row. Every touch
 * event goes first to handleSwipe, from both onInterceptTouchEvent and onTouchEvent. Only when
 * handleSwipe does not claim the gesture does the vertical pull logic run: it resizes the header
 * at the top or the footer's bottom margin at the bottom, and on release decides whether to start
 * a refresh or a load. setAdapter wraps the caller's adapter in MenuAdapter, so each row comes
 * back inside a SwipeRow, and at most one row is kept open in openRow. Callers must call
 * stopRefresh and stopLoadMore when their work ends, because the pulling flags block any new
 * request until then.
 */
package com.prirorel.tech2real.my.collection;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.swipemenulistview.SwipeMenu;
import com.swipemenulistview.SwipeMenuCreator;
import com.swipemenulistview.SwipeMenuItem;

/**
 * XListView-style list: pulling down past the header's height refreshes, pulling up past the
 * footer (or tapping it) loads more. Every row is wrapped as [content | menu], and swiping a row
 * left past half its menu width opens the menu built by the SwipeMenuCreator.
 */
public class PullToRefreshSwipeMenuListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface OnMenuItemClickListener {
        /**
         * position is the index in the adapter's data (the header row is not counted).
         */
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Scales finger movement down: a 90 px drag changes the header height or footer margin by 50
     * px.
     */
    private static final float OFFSET_RADIO = 1.8f;
    /**
     * The footer's bottom margin, in pixels, must go above this for a release to start a load.
     */
    private static final int PULL_LOAD_MORE_DELTA = 50;

    private PullToRefreshListHeader header;
    private PullToRefreshListFooter footer;
    private IXListViewListener listener;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;

    private boolean enablePullRefresh = true;
    private boolean pullRefreshing = false;
    private boolean enablePullLoad = false;
    private boolean pullLoading = false;
    /** Height the header is shown at while refreshing, and the pull needed to start a refresh. */
    private int refreshHeight;
    /** Header height last set, kept here because the header's own value lags until layout. */
    private int headerHeight = 0;
    /**
     * -1 means no tracked position. It is reset when each gesture ends, so the next gesture
     * measures from its own first Y.
     */
    private float lastY = -1;

    private int touchSlop;
    private float downX, downY;
    private int startScrollX;
    private boolean swiping = false;
    /**
     * The row under the latest ACTION_DOWN. It is null on the header, the footer or empty space.
     */
    private SwipeRow touchedRow;
    private SwipeRow openRow;

    public PullToRefreshSwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels, for example 180 px at density 3.
        refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        header = new PullToRefreshListHeader(context);
        // The header and footer are added here, before any adapter can be set, and are not
        // selectable.
        addHeaderView(header, null, false);
        footer = new PullToRefreshListFooter(context);
        addFooterView(footer, null, false);
        // Loading starts disabled, so the footer stays hidden until the caller turns loading on.
        setPullLoadEnable(false);
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (enable) {
            // Clears pullLoading, so an earlier unfinished load does not block the footer once it
            // is enabled again.
            pullLoading = false;
            footer.show();
            footer.setState(PullToRefreshListFooter.STATE_NORMAL);
            // Tapping the footer is a second way into startLoadMore, with the same guards as
            // pulling.
            footer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            footer.hide();
            footer.setOnClickListener(null);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void stopRefresh() {
        // The guard makes extra calls harmless. The header only collapses if a refresh was
        // running.
        if (pullRefreshing) {
            pullRefreshing = false;
            setHeaderHeight(0);
            header.setState(PullToRefreshListHeader.STATE_NORMAL);
        }
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            footer.setState(PullToRefreshListFooter.STATE_NORMAL);
        }
    }

    private void startLoadMore() {
        // onLoadMore fires once per load. Further pulls and taps do nothing until stopLoadMore
        // clears pullLoading.
        if (!enablePullLoad || pullLoading) {
            return;
        }
        pullLoading = true;
        footer.setState(PullToRefreshListFooter.STATE_LOADING);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        // Negative heights are clamped to 0, so pushing up on a collapsed header leaves it at 0.
        headerHeight = Math.max(height, 0);
        header.setVisiableHeight(headerHeight);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // ListView only ever sees the wrapper. getWrappedAdapter hands back the caller's adapter.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming the event here takes it from the child views once a sideways swipe is under
        // way.
        if (handleSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (handleSwipe(ev)) {
            return true;
        }
        // Seeds lastY from the first event seen in case no ACTION_DOWN reached this method.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // A positive deltaY means the finger moves down. The header reacts only while the
                // first item is visible and the header is already open or the finger moves down,
                // so pushing up shrinks an open header by the same scaled amount.
                if (enablePullRefresh && getFirstVisiblePosition() == 0 && (headerHeight > 0 || deltaY > 0)) {
                    setHeaderHeight(headerHeight + (int) (deltaY / OFFSET_RADIO));
                    if (!pullRefreshing) {
                        // Example: with refreshHeight 180, a header at 200 shows READY, and
                        // releasing there starts a refresh. While a refresh runs, dragging does
                        // not change the header's state.
                        header.setState(headerHeight > refreshHeight ? PullToRefreshListHeader.STATE_READY
                                : PullToRefreshListHeader.STATE_NORMAL);
                    }
                    // Keeps the list pinned to the top while the header stretches.
                    setSelection(0);
                } else if (enablePullLoad && getLastVisiblePosition() == getCount() - 1
                        && (footer.getBottomMargin() > 0 || deltaY < 0)) {
                    // Moving up gives a negative deltaY and raises the margin: a deltaY of -90
                    // adds 50.
                    int margin = footer.getBottomMargin() - (int) (deltaY / OFFSET_RADIO);
                    if (!pullLoading) {
                        footer.setState(margin > PULL_LOAD_MORE_DELTA ? PullToRefreshListFooter.STATE_READY
                                : PullToRefreshListFooter.STATE_NORMAL);
                    }
                    footer.setBottomMargin(Math.max(margin, 0));
                }
                break;
            // UP, CANCEL and any other action end the pull.
            default:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    if (enablePullRefresh && !pullRefreshing && headerHeight > refreshHeight) {
                        pullRefreshing = true;
                        header.setState(PullToRefreshListHeader.STATE_REFRESHING);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    // After release the header rests at refreshHeight while refreshing and
                    // collapses to 0 otherwise.
                    setHeaderHeight(pullRefreshing ? refreshHeight : 0);
                }
                if (getLastVisiblePosition() == getCount() - 1) {
                    // A release with the margin above 50 starts a load, and the margin snaps back
                    // to 0 either way.
                    if (footer.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    footer.setBottomMargin(0);
                }
                break;
        }
        // Always passed on, so normal scrolling, clicks and the ListView's own tracking keep
        // working.
        return super.onTouchEvent(ev);
    }

    /**
     * Tracks a horizontal drag on a row. Returns true while the drag belongs to the row's menu.
     */
    private boolean handleSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                // pointToPosition gives a list-wide position, and subtracting the first visible
                // position turns it into a child index. A miss gives a negative index, getChildAt
                // returns null, and touchedRow becomes null.
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchedRow = child instanceof SwipeRow ? (SwipeRow) child : null;
                // A new touch anywhere other than the open row closes that row first.
                if (openRow != null && openRow != touchedRow) {
                    openRow.close();
                    openRow = null;
                }
                // Remembers the row's scroll, so dragging an already open row continues from its
                // open position.
                startScrollX = touchedRow == null ? 0 : touchedRow.getScrollX();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A swipe starts only when the row has a menu, the finger has moved past the touch
                // slop, and it has moved more sideways than up or down.
                if (!swiping && touchedRow != null && touchedRow.menuWidth() > 0
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    // Sends the ListView a CANCEL, so it drops its pressed state and scroll
                    // tracking before the row takes over.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // Dragging left makes dx negative and scrolls the row further open. The result
                    // is clamped to 0..menuWidth: with a 240 px menu, starting at 0, a dx of -100
                    // scrolls to 100.
                    int x = startScrollX - (int) dx;
                    touchedRow.scrollTo(Math.max(0, Math.min(x, touchedRow.menuWidth())), 0);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // The row snaps to the nearer side: with a 240 px menu, release at 130 opens
                    // it and release at 100 closes it.
                    if (touchedRow.getScrollX() > touchedRow.menuWidth() / 2) {
                        touchedRow.open();
                        openRow = touchedRow;
                    } else {
                        touchedRow.close();
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * A row as the list shows it: the adapter's view at full width, with the menu laid out to its
     * right, outside the row until the row is scrolled left.
     */
    class SwipeRow extends LinearLayout {
        /**
         * The adapter's current row view. It is passed back as convertView, so the app's adapter
         * can reuse it.
         */
        View content;
        SwipeMenu menu;
        LinearLayout menuView;
        /**
         * The adapter position last bound to this row, reported to the menu click listener.
         */
        int position;

        SwipeRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            menuView = new LinearLayout(context);
            menuView.setOrientation(HORIZONTAL);
        }

        void setContent(View view) {
            // When the adapter returns the same view it was reused, so removing and re-adding it
            // is skipped.
            if (view == content) {
                return;
            }
            removeAllViews();
            content = view;
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The content is MATCH_PARENT, so the menu sits past the right edge until the row is
            // scrolled.
            addView(menuView, new LayoutParams(menuWidth(), LayoutParams.MATCH_PARENT));
        }

        void buildMenu() {
            menu = new SwipeMenu(getContext());
            // Each SwipeRow gets its own menu and buttons. They are built once and kept for every
            // item the row later shows.
            menuCreator.create(menu);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                ImageView button = new ImageView(getContext());
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setImageDrawable(item.getIcon());
                button.setBackgroundDrawable(item.getBackground());
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the row before notifying, so the listener sees it closed, for
                        // example when it removes the item.
                        close();
                        if (menuItemClickListener != null) {
                            menuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                    }
                });
                menuView.addView(button, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            // An exact width, because the content already takes the whole row width.
            menuView.setLayoutParams(new LayoutParams(menuWidth(), LayoutParams.MATCH_PARENT));
        }

        /**
         * Sum of the item widths. It is 0 with no menu, and handleSwipe then never starts a swipe
         * on the row.
         */
        int menuWidth() {
            int width = 0;
            if (menu != null) {
                for (SwipeMenuItem item : menu.getMenuItems()) {
                    width += item.getWidth();
                }
            }
            return width;
        }

        void open() {
            // Does not set openRow. handleSwipe records the open row after calling this.
            scrollTo(menuWidth(), 0);
        }

        void close() {
            scrollTo(0, 0);
            // Clears openRow only when it points at this row, so closing another row never forgets
            // the open one.
            if (openRow == this) {
                openRow = null;
            }
        }
    }

    /**
     * Hands everything to the app's adapter and wraps each row view in a SwipeRow.
     */
    class MenuAdapter implements WrapperListAdapter {
        /**
         * Every method besides getView forwards unchanged, so counts, ids, view types and
         * observers stay those of the app's adapter.
         */
        private ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow(getContext());
            // A reused row comes back closed, so a recycled view never shows the previous item's
            // open menu.
            row.close();
            row.setContent(adapter.getView(position, row.content, parent));
            // The menu is built the first time this row is bound while a creator is set.
            if (row.menu == null && menuCreator != null) {
                row.buildMenu();
            }
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
