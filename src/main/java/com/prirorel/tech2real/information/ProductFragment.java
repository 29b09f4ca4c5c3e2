/*
 * Shows a paged article list for one category, first from a cached copy and then from the server.
 * Pull-down requests page 1 and pull-up requests the next page. Each reply comes back through
 * onRequestResult, which replaces or extends the shared articles array and refreshes the list on
 * the UI thread. Because the adapter holds the same array object, appends reach the list once the
 * adapter is notified. onCreate fills articles from the cache before onCreateView builds the
 * adapter around it.
 */
package com.prirorel.tech2real.information;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseFragment;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.CacheUtil;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductFragment extends BaseFragment {

    @InjectView(R.id.mList)
    PullToRefreshListView mainList;

    MyListViewForInformationAdapter adapter;
    private  View rootView;
    private CacheUtil cacheUtil=new CacheUtil();
    private String categoryId="1";
    /**
     * Highest page requested so far; it starts at 1 and only moves back after a failed or empty
     * later page.
     */
    int page=1;
    /**
     * Shared with the adapter; page 1 replaces it, and later pages append to it in place.
     */
    JSONArray articles;
    ListView listView;
    @InjectView(R.id.list_empty)
    LinearLayout emptyPlaceHold;
    /**
     * The cache file path is the cache directory plus "info_" and the category id, for example
     * ending in "info_1" for the default category.
     */
    private String cacheKey= cacheUtil.getCachePath(context)
            +"info_"+categoryId;
    /**
     * Guards initView and the first load so that a recreated view reuses the adapter and list
     * state.
     */
    private boolean initialized=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is read only when no list is held yet, so a kept instance keeps its in-memory
        // list.
        if(articles==null)
            articles=cacheUtil.readJsonArray(cacheKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused, so scroll position and list state survive
        // view recreation.
        if(rootView==null)
            rootView=inflater.inflate(R.layout.only_ptr_list,null);
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can have only one parent, so the reused root is detached from its old container
        // before it is returned.
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Fields are bound again on each call because the injector sets them on the fragment every
        // time.
        ButterKnife.inject(this, rootView);
        if(!initialized){
            initView();
            page=1;
            loadPage(1);
        }
        // Data that came while the view was away reached no list: the empty view is checked again.
        listView.setEmptyView(emptyPlaceHold);
        return rootView;

    }


    private void initView(){
        adapter=new MyListViewForInformationAdapter();
        adapter.setContext(context);
        // Mode BOTH enables pull-down at the top and pull-up at the bottom; the labels set below
        // apply only to the bottom pull-up.
        mainList.setMode(PullToRefreshBase.Mode.BOTH);
        mainList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        mainList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        mainList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is incremented before the request. onRequestResult rolls it back when
                // the page comes back empty or fails.
                loadPage(++page);
            }
        });
        listView=mainList.getRefreshableView();
        listView.setEmptyView(emptyPlaceHold);
        LayoutInflater inflater=LayoutInflater.from(context);
        adapter.setInflater(inflater);
        // The adapter gets the array object itself, which may still be null when no cache was
        // found.
        adapter.setData(articles);
        listView.setAdapter(adapter);
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                // Before the detail screen opens, the view is reported to the server, and the
                // whole article is passed as a JSON string under "infoJson".
                JSONObject data= (JSONObject) listView.getItemAtPosition(position);
                viewArticle(data.optString("id"));
                intent.putExtra("infoJson",data.toString());
                intent.setClass(context,InformationDetailActivity.class);
                startActivity(intent);
            }
        });
        initialized=true;

    }



    /**
     * Records an article view on the server; onRequestResult returns at once for this method, so
     * the reply changes nothing.
     */
    public void viewArticle(String articalId){
        RequestHelper.Pdtask t= new RequestHelper.Pdtask(this, this, Constants.apiUrl,
                null, 5, null, 0L, true);
        t.addParam("method", "viewArticle");
        t.addParam("product_guid", Constants.productGuid);
        t.addParam("user_guid", UserMangerHelper.getUserGuid());
        t.addParam("article_id", articalId);
        SOApplication.getInstance().addTask(t);
    }

    /**
     * Requests one page of ten articles of this category; the reply comes back to onRequestResult
     * because this fragment is passed as the task's callback.
     */
    void loadPage(int forPage){
        RequestHelper.Pdtask t= new RequestHelper.Pdtask(this, this, Constants.apiUrl,
                null, 5, null, 0L, true);
        t.addParam("method", "listArticlesByCategory");
        t.addParam("product_guid", Constants.productGuid);
        t.addParam("category_id",categoryId);
        t.addParam("user_guid", UserMangerHelper.getUserGuid());
        t.addParam("page", String.valueOf(forPage));
        t.addParam("page_size", String.valueOf(10));
        SOApplication.getInstance().addTask(t);
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask t) {
        // Set only when the article array changed or an empty page was reported; it decides
        // between refreshing the adapter and only ending the refresh animation.
        final boolean[] shouldUpdate = {false};
        if(t.getParam("method").equals("listArticlesByCategory"))
        {
            // Page 1 with a result array replaces the list and rewrites the cache. Later pages are
            // appended to the existing array.
            if (t.getParam("page").equals("1")) {
                // A page-1 reply without a result array leaves the list, the page and the cache
                // unchanged and only ends the refresh.
                if (t.response != null && t.response.optJSONArray("result") != null) {
                    articles = t.response.optJSONArray("result");
                    page = 1;
                    cacheUtil.writeFile(articles.toString().getBytes(), cacheKey, false);
                    shouldUpdate[0]=true;
                }
            } else {
                if (t.response != null) {
                    JSONArray newArticles = t.response.optJSONArray("result");
                    // Example: with page 2 shown, pulling up requests 3; ten results are appended,
                    // while an empty array shows a toast and sets page back to 2, so the next pull
                    // asks for 3 again.
                    if (newArticles != null && newArticles.length() != 0) {
                        shouldUpdate[0] = true;
                        for (int i = 0; i < newArticles.length(); ++i) {
                            articles.put(newArticles.optJSONObject(i));
                        }
                    } else if (newArticles != null && newArticles.length() == 0) {
                        StrUtil.showToast(getActivity(), "没有更多了");

                        page--;
                        shouldUpdate[0] = true;
                    } else {
                        // A missing result array also rolls the page back, but without a toast or
                        // adapter refresh.
                        page--;
                    }
                } else {
                    page--;
                }
            }
        }
        else if(t.getParam("method").equals("viewArticle")){
            // The return also skips super.onRequestResult and the refresh completion, which are
            // left to the article list requests.
            return;
        }
        if(shouldUpdate[0]){
            // Adapter and view changes are posted to the UI thread; both branches call
            // onRefreshComplete so the pull indicator always stops.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setData(articles);
                    mainList.onRefreshComplete();
                    adapter.notifyDataSetChanged();
                }
            });
        }
        else
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainList.onRefreshComplete();
                }
            });
        super.onRequestResult(t);
    }
}
