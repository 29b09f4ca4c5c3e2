/*
 * Lists the articles of one category, given by id in the fragment arguments, in a pull-to-refresh
 * list backed by a cache file per category. onCreate loads the cached articles first. The first
 * onCreateView sets up the list once and asks for page 1, whose answer replaces both the list and
 * the cache. Pull-down reloads page 1, and pull-up appends the next page of 10, with page tracking
 * the last page asked for. Tapping an article sends a view notice to the server and opens
 * InformationDetailActivity with that article's JSON.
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

public class InfoSubFragment extends BaseFragment {

    @InjectView(R.id.mList)
    PullToRefreshListView mainList;
    /**
     * Inner ListView of mainList, taken in initList and used for the empty view and for looking up
     * tapped items.
     */
    ListView listView;

    @InjectView(R.id.list_empty)
    LinearLayout emptyPlaceHold;

    MyListViewForInformationAdapter adapter;

    private View rootView;

    /**
     * Shared with the adapter through setData. A page 1 load replaces it and later pages append to
     * it.
     */
    JSONArray articles;

    private String categoryId;

    private CacheUtil cache = new CacheUtil();
    int page = 1;

    // completed with the category id in onCreate
    private String cacheKey = cache.getCachePath(context) + "info_";

    /**
     * Argument key under which InfoFragment passes the category id.
     */
    public static String boardIdKey = "boardId";

    /**
     * Limits list setup and the first load to the first onCreateView; later calls reuse the kept
     * root view and adapter.
     */
    private boolean initialized = false;

    public InfoSubFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments have to carry the category id. The cache key then ends in "info_" followed
        // by that id, so each category has its own file.
        categoryId = getArguments().getString(boardIdKey);
        cacheKey += categoryId;
        if (articles == null) {
            articles = cache.readJsonArray(cacheKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated once and kept, then detached from any earlier parent before it is reused.
            rootView = inflater.inflate(R.layout.only_ptr_list, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // 绑定视图
        ButterKnife.inject(this, rootView);

        if (!initialized) {
            initList();
            page = 1;
            loadArticles(1);
        }
        // Data that came while the view was away reached no list: the empty view is checked again.
        listView.setEmptyView(emptyPlaceHold);

        return rootView;
    }

    private void initList() {
        adapter = new MyListViewForInformationAdapter();
        adapter.setContext(context);
        // BOTH turns on pull-down reload and pull-up paging, and the labels set next change the
        // bottom end only.
        mainList.setMode(PullToRefreshBase.Mode.BOTH);
        mainList.getLoadingLayoutProxy(false, true)
                .setPullLabel("上拉加载更多...");
        mainList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        mainList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                loadArticles(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Page advances before the request and is rolled back if that page comes back
                // empty or fails.
                page ++;
                loadArticles(page);
            }
        });

        listView = mainList.getRefreshableView();
        listView.setEmptyView(emptyPlaceHold);

        LayoutInflater mInflater = LayoutInflater.from(context);
        adapter.setInflater(mInflater);
        // The adapter starts with the cached articles, so the list has content before the server
        // answers.
        adapter.setData(articles);
        listView.setAdapter(adapter);

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * 点击文章列表
             * @param parent
             * @param view
             * @param position
             * @param id
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The whole row object is passed to the detail screen as a JSON string.
                JSONObject info = (JSONObject) listView.getItemAtPosition(position);
                // Its answer is dropped in onRequestResult.
                viewArticle(info.optString("id"));
                intent.putExtra("infoJson", info.toString());
                intent.setClass(context, InformationDetailActivity.class);
                startActivity(intent);
            }
        });

        initialized = true;
    }

    public void viewArticle(String articleId) {
        // 生成Pdtask
        RequestHelper.Pdtask mPdtask = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
                5, null, 0, true);
        mPdtask.addParam("method", "viewArticle");
        mPdtask.addParam("product_guid", Constants.productGuid);
        mPdtask.addParam("user_guid", UserMangerHelper.getUserGuid());
        mPdtask.addParam("article_id", articleId);
        SOApplication.getInstance().addTask(mPdtask);
    }

    void loadArticles(int page) {
        // 生成Pdtask
        RequestHelper.Pdtask mPdtask = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
                5, null, 0, true);
        mPdtask.addParam("method", "listArticlesByCategory");
        mPdtask.addParam("product_guid", Constants.productGuid);
        mPdtask.addParam("category_id", categoryId);
        mPdtask.addParam("user_guid", UserMangerHelper.getUserGuid());
        mPdtask.addParam("page", String.valueOf(page));
        // Each page holds 10 articles.
        mPdtask.addParam("page_size", String.valueOf(10));
        SOApplication.getInstance().addTask(mPdtask);
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask mPdtask) {
        boolean hasNew = false;

        if (mPdtask.getParam("method").equals("listArticlesByCategory")) {
            // A page 1 response with a result array replaces the list and overwrites the cache
            // file.
            if (mPdtask.getParam("page").equals("1")) {
                // A page 1 answer is taken whenever it has a result array, even an empty one,
                // which then empties both the list and the cache file. The code field is not
                // checked.
                if (mPdtask.response != null && mPdtask.response.optJSONArray("result") != null) {
                    articles = mPdtask.response.optJSONArray("result");
                    page = 1;
                    cache.writeFile(articles.toString().getBytes(),
                            cacheKey, false);
                    hasNew = true;
                }
            } else {
                if (mPdtask.response != null) {
                    JSONArray remoteData = mPdtask.response.optJSONArray("result");
                    // A non-empty page is appended. An empty page shows a no-more toast and rolls
                    // the page back: for example, an empty page 4 sets page to 3, so the next
                    // pull-up asks for 4 again.
                    if (remoteData != null && remoteData.length() != 0) {
                        for (int i = 0; i < remoteData.length(); i ++) {
                            articles.put(remoteData.optJSONObject(i));
                        }
                        hasNew = true;
                    } else if (remoteData != null && remoteData.length() == 0) {
                        StrUtil.showToast(getActivity(), "没有更多了");
                        page --;
                        hasNew = true;
                    } else {
                        // A missing result array or no response also rolls the page back, and then
                        // only the pull animation is stopped, with no message.
                        page --;
                    }
                } else {
                    page --;
                }
            }

        } else if (mPdtask.getParam("method").equals("viewArticle")) {
            // View notices need no list update, and returning here also skips the base handling in
            // super.
            return;
        }

        if (hasNew) {
            // setData runs again because a page 1 load replaces articles with a new array object.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setData(articles);
                    mainList.onRefreshComplete();
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            // Even with nothing new, the pull animation is stopped so the list does not stay in
            // its refreshing state.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainList.onRefreshComplete();
                }
            });
        }

        super.onRequestResult(mPdtask);
    }
}
