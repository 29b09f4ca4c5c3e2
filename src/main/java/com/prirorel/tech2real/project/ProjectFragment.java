/*
 * Drives the project list tab. Three filter values and a label are held in static fields, which
 * ProjectItemSelectActivity sets through the setters. Each onResume reads them back, recolours the
 * filter tab and reloads page 1. Pull-down reloads page 1, and pull-up asks for the next page.
 * Every reply comes back to onRequestResult, which tells a banner reply from a list reply by its
 * "method" parameter. A page-1 reply replaces the list, while later pages are appended. The
 * banners are requested only once, when the root view is first built.
 */
package com.prirorel.tech2real.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseFragment;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.util.StrUtil;
import com.prirorel.tech2real.util.ViewUtil;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "活动" tab: a filter bar, the banners and the project list, ten per page. The filters are
 * static, set by ProjectItemSelectActivity; onResume reloads page 1 with them.
 */
public class ProjectFragment extends BaseFragment {
    /**
     * Static, so they are shared by every instance and outlive a recreated fragment. null means no
     * filter, as filterValue shows.
     */
    static String districtFilter;
    static String typeFilter;
    static String dateFilter;
    static String filterLabel = "全部活动";
    /**
     * -1 matches none of the TAB_ constants, so no filter tab is highlighted until one is chosen.
     */
    static int selectedTab = -1;

    private View rootView;
    TextView districtView;
    TextView typeView;
    TextView dateView;
    TextView labelView;
    View bannerScroll;
    LinearLayout bannerFrame;
    PullToRefreshListView pullToRefreshList;
    ListView listView;
    ListViewForProjectAdapter adapter;
    /**
     * The list shown by the adapter. A page-1 reply swaps in a new array, and later pages append
     * to this array.
     */
    JSONArray projects = new JSONArray();
    /**
     * The highest page asked for so far. It is reset to 1 on pull-down and on resume, raised
     * before each pull-up and lowered again when that page comes back empty.
     */
    int page = 1;

    public ProjectFragment() {
    }

    public static void setDistrictFilter(String district) {
        districtFilter = district;
    }

    public static void setTypeFilter(String type) {
        typeFilter = type;
    }

    public static void setDateFilter(String date) {
        dateFilter = date;
    }

    public static void setFilterLabel(String label) {
        filterLabel = label;
    }

    public static void setSelectedTab(int tab) {
        selectedTab = tab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept and reused, as in DiscoverFragment.
        if (rootView == null) {
            // It is inflated without a parent, and the container attaches it when onCreateView
            // returns.
            rootView = inflater.inflate(R.layout.project_fragment, null);
            initViews(inflater);
            // Only runs on the first build of the root view, so banners are not fetched again when
            // the view is reused.
            loadBanners();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            // A reused root view may still be attached to its old parent. It is detached first,
            // because a view cannot have two parents.
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews(LayoutInflater inflater) {
        districtView = (TextView) rootView.findViewById(R.id.project_district);
        districtView.setOnClickListener(openSelect(ProjectItemSelectActivity.TAB_DISTRICT));
        typeView = (TextView) rootView.findViewById(R.id.project_type);
        typeView.setOnClickListener(openSelect(ProjectItemSelectActivity.TAB_TYPE));
        dateView = (TextView) rootView.findViewById(R.id.project_date);
        dateView.setOnClickListener(openSelect(ProjectItemSelectActivity.TAB_DATE));
        labelView = (TextView) rootView.findViewById(R.id.filter_label);
        bannerScroll = rootView.findViewById(R.id.banner_scroll);
        bannerFrame = (LinearLayout) rootView.findViewById(R.id.banner_frame);

        adapter = new ListViewForProjectAdapter();
        adapter.setContext(context);
        adapter.setInflater(inflater);
        adapter.setData(projects);
        pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.mList);
        // BOTH turns on pull-down to refresh and pull-up to load more. The labels below apply only
        // to the pull-up (end) end.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        pullToRefreshList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                loadPage(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pre-increment raises the field before the request, so the reply for page 3
                // finds page already set to 3.
                loadPage(++page);
            }
        });
        listView = pullToRefreshList.getRefreshableView();
        listView.setAdapter(adapter);
        pullToRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the list view's adapter and passed on as a JSON string.
                // ProjectDetailActivity parses it back from "projectJson".
                JSONObject obj = (JSONObject) listView.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("projectJson", obj.toString());
                intent.setClass(getActivity(), ProjectDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Each filter tab gets its own listener, which opens the selector with the tab's constant as
     * the "type" extra.
     */
    private View.OnClickListener openSelect(final int type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(getActivity(), ProjectItemSelectActivity.class);
                startActivity(intent);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        labelView.setText(filterLabel);
        // Only the tab equal to selectedTab gets the theme colour, and the others use the title
        // colour.
        districtView.setTextColor(getResources().getColor(selectedTab == ProjectItemSelectActivity.TAB_DISTRICT ? R.color.theme_color : R.color.title_text));
        typeView.setTextColor(getResources().getColor(selectedTab == ProjectItemSelectActivity.TAB_TYPE ? R.color.theme_color : R.color.title_text));
        dateView.setTextColor(getResources().getColor(selectedTab == ProjectItemSelectActivity.TAB_DATE ? R.color.theme_color : R.color.title_text));
        // Every resume reloads from page 1 with the current filters, which also picks up changes
        // made in ProjectItemSelectActivity.
        page = 1;
        loadPage(1);
    }

    /**
     * The "不限…" rows and an unset filter mean no filter, sent as "".
     */
    private static String filterValue(String value) {
        // For example, null gives "", any value beginning with "不限" gives "", and any other value
        // is sent as it is.
        return value == null || value.startsWith("不限") ? "" : value;
    }

    private void loadPage(int page) {
        // The fragment is both owner and callback, so the reply comes back to onRequestResult
        // below.
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "listProjectByKeywords");
        task.addParam("product_guid", Constants.productGuid);
        task.addParam("keywords", "");
        task.addParam("page", String.valueOf(page));
        // Fixed at 10 items per page.
        task.addParam("page_size", String.valueOf(10));
        task.addParam("city", filterValue(districtFilter));
        task.addParam("type", filterValue(typeFilter));
        task.addParam("date", filterValue(dateFilter));
        SOApplication.getInstance().addTask(task);
    }

    private void loadBanners() {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "listProjectBanners");
        task.addParam("product_guid", Constants.productGuid);
        SOApplication.getInstance().addTask(task);
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask task) {
        JSONArray results = task.response == null ? null : task.response.optJSONArray("results");
        // Both requests share one callback. The "method" parameter the task was sent with decides
        // which branch handles it.
        if (task.getParam("method").equals("listProjectBanners")) {
            if (results != null && results.length() > 0) {
                showBanners(results);
            }
        } else if (task.getParam("method").equals("listProjectByKeywords")) {
            // A failed request only adds a toast. The code below still runs so the refresh spinner
            // is stopped.
            if (task.response == null) {
                StrUtil.showToast(context, context.getString(R.string.net_connect_wrong));
            }
            // The page is read from the task, not from the field, so each reply is classed by the
            // page it asked for. A null reply to page 1 keeps the old list, and an empty array
            // clears it.
            if (task.getParam("page").equals("1")) {
                if (results != null) {
                    projects = results;
                }
            } else if (results != null && results.length() > 0) {
                for (int i = 0; i < results.length(); i++) {
                    projects.put(results.optJSONObject(i));
                }
            } else {
                // Nothing was appended, so the next pull-up asks for the same page again.
                page--;
                // The "没有更多了" toast shows only when a reply arrived with no items. A failed
                // request gives a null results and has already shown the network toast.
                if (results != null) {
                    StrUtil.showToast(context, "没有更多了");
                }
            }
            // setData is called again because a page-1 reply has replaced projects with a new
            // array.
            adapter.setData(projects);
            adapter.notifyDataSetChanged();
            // Ends the pull animation for either end, whatever the outcome.
            pullToRefreshList.onRefreshComplete();
        }
        // The base class also sees every reply, and it runs after the list has been updated.
        super.onRequestResult(task);
    }

    private void showBanners(JSONArray banners) {
        // Old banner views are removed first, so a second call does not add duplicates.
        bannerFrame.removeAllViews();
        for (int i = 0; i < banners.length(); i++) {
            JSONObject banner = banners.optJSONObject(i);
            // Made final so the click listener below can capture it. Each banner opens its own url
            // in BannerWebActivity.
            final String url = banner.optString("url");
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each banner is 280dp wide and fills the frame's height. The 4dp right padding leaves
            // a gap before the next one.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewUtil.dpToPx(280), ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setPadding(0, 0, ViewUtil.dpToPx(4), 0);
            String pictureUrl = banner.optString("pictureUrl");
            // Only a pictureUrl that starts with Constants.imageBaseUrl is loaded, and any other
            // value shows the default poster.
            if (pictureUrl.indexOf(Constants.imageBaseUrl) == 0) {
                Picasso.with(context).load(pictureUrl).placeholder(R.drawable.default_poster).into(imageView);
            } else {
                Picasso.with(context).load(R.drawable.default_poster).into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    intent.setClass(getActivity(), BannerWebActivity.class);
                    startActivity(intent);
                }
            });
            bannerFrame.addView(imageView);
        }
        // The banner strip becomes visible only once at least one banner has been added.
        bannerScroll.setVisibility(View.VISIBLE);
    }
}
