/*
 * Shows article categories as tabs over a ViewPager, with one InfoSubFragment per category that
 * gets its category id in its arguments. onCreate starts from the cached category list and builds
 * sub fragments if that list is not empty. onCreateView binds the views and calls setupPager,
 * which asks the server for categories until a non-empty list has been applied. When one arrives,
 * onRequestResult caches it if it changed, then on the UI thread recreates every sub fragment and
 * rebuilds the pager. categories, categoryCount and subFragments have to stay in step, because the
 * adapter takes titles and fragments from them by index.
 */
package com.prirorel.tech2real.information;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseFragment;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.view.control.MyPagerAdapter;
import com.prirorel.tech2real.ui.view.control.PagerSlidingTabStrip;
import com.prirorel.tech2real.util.CacheUtil;

import prirorel.tech2real.R;

import org.json.JSONArray;

public class InfoFragment extends BaseFragment {

    @InjectView(R.id.pager)
    ViewPager pager;

    @InjectView(R.id.tabs)
    PagerSlidingTabStrip tabs;

    InfoSubFragment[] subFragments;

    private View rootView;

    JSONArray categories;

    /**
     * Number of categories. createSubFragments sizes the fragment array from it, so it has to be
     * updated before that call.
     */
    int categoryCount;

    private CacheUtil cache = new CacheUtil();
    /**
     * Becomes true only after a non-empty server list has been applied. Until then, every
     * setupPager call sends another request.
     */
    boolean categoriesLoaded = false;

    private boolean subFragmentsReady = false;

    /**
     * Cache file for the category list, kept under the app cache path.
     */
    private String cacheKey = cache.getCachePath(context) + "info_board";

    public InfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Categories already on the instance are reused, and the cache is read only when there are
        // none.
        if (categories == null) {
            categories = cache.readJsonArray(cacheKey);
            categoryCount = categories.length();
        }
        // With an empty cache no fragments are made here; they are created once the server
        // answers.
        if (!subFragmentsReady && categoryCount > 0) {
            createSubFragments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root view is inflated once and kept. It may still be attached to the previous
        // container, so it is detached before being returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.info_and_topic, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // 绑定视图
        ButterKnife.inject(this, rootView);

        setupPager();

        return rootView;
    }

    /**
     * create sub fragments for each board tab
     */
    private void createSubFragments() {
        subFragments = new InfoSubFragment[categoryCount];
        for (int i = 0; i < categoryCount; i ++) {
            InfoSubFragment subFragment = new InfoSubFragment();
            // Each tab's fragment receives only its category's id, and fragment i matches title i
            // of categories.
            String categoryId = categories.optJSONObject(i).optString("id");
            Bundle args = new Bundle();
            args.putString(InfoSubFragment.boardIdKey, categoryId);
            subFragment.setArguments(args);
            subFragments[i] = subFragment;
        }
        subFragmentsReady = true;
    }

    /**
     * setup the pager view
     */
    final void setupPager() {
        if (!categoriesLoaded) {
            requestCategories();
        }
        // A new adapter is built on every call, so after new categories arrive the pager shows the
        // replacement fragments and starts again at the first tab.
        MyPagerAdapter pagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        pagerAdapter.setTitles(categories);
        pagerAdapter.setFragments(subFragments);
        pager.setAdapter(pagerAdapter);
        tabs.setViewPager(pager);
        pager.setCurrentItem(0);
    }

    private void requestCategories() {
        // 生成Pdtask
        RequestHelper.Pdtask mPdtask = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
                5, null, 0, true);
        mPdtask.addParam("method", "listArticleCategories");
        mPdtask.addParam("product_guid", Constants.productGuid);
        SOApplication.getInstance().addTask(mPdtask);
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask mPdtask) {
        boolean hasNew = false;

        if (mPdtask.getParam("method").equals("listArticleCategories")) {
            if (mPdtask.response != null) {
                JSONArray remoteData = mPdtask.response.optJSONArray("result");
                if (remoteData != null && remoteData.length() != 0) {
                    // The cache file is rewritten only when the server list's JSON text differs
                    // from the current one. The list is applied either way.
                    if (!(categories.toString().equals(remoteData.toString()))) {
                        cache.writeFile(remoteData.toString().getBytes(),
                                cacheKey, false);
                    }
                    categories = remoteData;
                    hasNew = true;
                }
            }
        }

        if (hasNew) {
            // Runs on the UI thread because it replaces the fragments and the pager adapter.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    categoryCount = categories.length();
                    createSubFragments();
                    setupPager();
                    categoriesLoaded = true;
                }
            });
        }

        // Base handling runs for every result, including empty or failed ones.
        super.onRequestResult(mPdtask);
    }


}
