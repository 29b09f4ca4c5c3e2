/*
 * Shows a paged list of projects that match a keyword passed in the launching intent, and opens a
 * detail screen for the project the user taps. onCreate builds the views and asks for page 1.
 * Pulling down reloads page 1, and pulling up asks for the next page; both go through loadPage,
 * which queues a request task. The reply arrives in onRequestResult, which replaces the shared
 * results array for page 1 or appends to it for later pages, then rebinds the adapter and ends the
 * refresh indicator on the UI thread. The page field tracks the last page shown and rolls back
 * when a later page brings nothing.
 */
package com.prirorel.tech2real.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectSearchResultActivity extends BaseGlideBackActivity {
    String keyword;
    int page;
    JSONArray results;
    ListViewForProjectAdapter adapter;
    PullToRefreshListView pullToRefreshList;
    ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ptr_list_with_title);
        initViews();
        // initViews sets keyword and page, so it must run first. At this point page is 1.
        loadPage(keyword, page);
	}
    private void initViews() {
        keyword = this.getIntent().getStringExtra("keyword");
        page = 1;
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText(keyword);
        adapter = new ListViewForProjectAdapter();
        adapter.setContext(this);
        results = new JSONArray();
        pullToRefreshList = (PullToRefreshListView) this.findViewById(R.id.mList);
        // BOTH turns on pull-down and pull-up. The (false, true) arguments below pick only the
        // bottom indicator, so only the pull-up texts are replaced.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        pullToRefreshList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting the field makes later pull-ups count on from page 1 again.
                page = 1;
                loadPage(keyword, 1);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pre-increment, so the field already names the page being asked for; an empty or
                // failed reply rolls it back.
                loadPage(keyword, ++page);
            }
        });
        listView = pullToRefreshList.getRefreshableView();
        LinearLayout emptyView = (LinearLayout) this.findViewById(R.id.list_empty);
        ((TextView) this.findViewById(R.id.list_empty_text)).setText(getResources().getString(R.string.project_null));
        // The empty view appears whenever the adapter has zero items, including before the first
        // reply arrives.
        listView.setEmptyView(emptyView);
        adapter.setInflater(layoutInflater);
        adapter.setData(results);
        listView.setAdapter(adapter);
        pullToRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                JSONObject obj = (JSONObject)listView.getItemAtPosition(position);
                // The detail screen gets the whole project object as a JSON string under
                // "projectJson".
                intent.putExtra("projectJson", obj.toString());
                intent.setClass(ProjectSearchResultActivity.this, ProjectDetailActivity.class);
                startActivity(intent);
            }
        });
    }
    private void loadPage(String keyword, int page) {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "listProjectByKeywords");
        task.addParam("product_guid", Constants.productGuid);
        task.addParam("keywords", keyword);
        task.addParam("page", String.valueOf(page));
        // page_size is fixed at 10, so page 3 names the third block of ten results.
        task.addParam("page_size", String.valueOf(10));
        SOApplication.getInstance().addTask(task);
    }
    @Override
    public void onRequestResult(RequestHelper.Pdtask request) {
        super.onRequestResult(request);
        boolean success = false;
        // Parameters are read back from the finished task because nothing else records which page
        // the reply belongs to. The page is a string, so "1" is compared as text.
        if (request.getParam("method").equals("listProjectByKeywords")) {
            if (request.getParam("page").equals("1")) {
                if (request.response != null && request.response.optJSONArray("results") != null) {
                    // A first-page reply replaces the list wholesale and drops any appended pages.
                    // If the "results" array is missing, the old list stays and only the indicator
                    // stops.
                    results = request.response.optJSONArray("results");
                    success = true;
                }
            }else {
                if (request.response != null) {
                    JSONArray moreResults = request.response.optJSONArray("results");
                    if (moreResults != null && moreResults.length() != 0) {
                        for (int i = 0; i < moreResults.length(); ++i) {
                            results.put(moreResults.optJSONObject(i));
                        }
                        success = true;
                    }
                    else if (moreResults != null && moreResults.length() == 0){
                        StrUtil.showToast(activity, "没有更多了");
                        --page;
                        success = true;
                    }
                }
                // This covers a null response or a missing array on a later page, and rolls the
                // page back as the empty case does. The empty case sets success, so page drops
                // only once.
                if (!success) {
                    --page;
                }
            }
        }
        if (success) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebinding is needed because a page-1 reply may have replaced the array
                    // object the adapter held. onRefreshComplete runs on both paths; otherwise the
                    // indicator would keep spinning.
                    adapter.setData(results);
                    pullToRefreshList.onRefreshComplete();
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pullToRefreshList.onRefreshComplete();
                }
            });
        }
    }
}
