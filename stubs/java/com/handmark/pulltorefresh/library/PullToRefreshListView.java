// Stand-in for the handmark Android-PullToRefresh library (com.handmark.pulltorefresh.library), which is not available here.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. As in the real library, the ListView carries one header row
 * (the pull-down label), so data row i sits at list position i + 1; the pull-up label sits below
 * the list.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // A plain ListView here; the library builds a ListView subclass of its own at this point.
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        listView.addHeaderView(startLabel, null, false);
        return listView;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null || adapter.isEmpty() || listView.getVisibility() != View.VISIBLE) {
            return true;
        }
        View first = listView.getChildAt(0);
        return listView.getFirstVisiblePosition() <= 1 && (first == null || first.getTop() >= 0);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView listView = getRefreshableView();
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null || adapter.isEmpty() || listView.getVisibility() != View.VISIBLE) {
            return true;
        }
        int lastVisible = listView.getLastVisiblePosition();
        View last = listView.getChildAt(lastVisible - listView.getFirstVisiblePosition());
        return lastVisible >= adapter.getCount() - 1 && (last == null || last.getBottom() <= listView.getHeight());
    }
}
