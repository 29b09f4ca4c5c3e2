/*
 * Shows the product's boards as tabs over a ViewPager, with one TopicSubFragment page per board.
 * onCreate loads the board list from the cache and builds the pages if it is non-empty.
 * onCreateView then either sets up the pager or, with no boards, only requests them. The
 * listProductBoards reply lands in onRequestResult, which stores a changed list in the cache and
 * rebuilds the pages and the pager on the UI thread. createSubFragments must run before
 * setupPager, because the adapter takes the page array, and the static boardGuid/boardName track
 * the selected board.
 */
package com.prirorel.tech2real.topic;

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

public class TopicFragment extends BaseFragment {

    private CacheUtil cache = new CacheUtil();
    JSONArray boards;
    /**
     * Set from outside this class. onResume passes it on to the current page's fragment and clears
     * it, so it triggers one reload. While there are no pages yet it is kept.
     */
    public static boolean needRefresh = false;//是否需要刷新当前版块
    @InjectView(R.id.tabs)
    PagerSlidingTabStrip tabs;
    @InjectView(R.id.pager)
    ViewPager pager;
    private View rootView;
    private TopicSubFragment[] subFragments;
    boolean boardsLoaded = false;
    private boolean subFragmentsCreated = false;
    /**
     * The same key is read in onCreate and rewritten in onRequestResult, so the last board list
     * fetched is what the next launch shows first.
     */
    private String cacheKey = cache.getCachePath(context) + "topic_board";
    /**
     * Kept equal to boards.length(); while it is 0 no pages or pager exist.
     */
    int boardCount;
    //当前选中的版块的guid和名字
    public static String boardGuid;
    public static String boardName;
    /**
     * Picks the page that onResume flags for reload, and the board whose guid and name go into the
     * statics.
     */
    int currentIndex = 0;//适配器初始指向第一个

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(boards==null){//缓存
            // Runs only while boards is null, so a fragment instance that is kept and recreated
            // does not read the cache again.
            boards = cache.readJsonArray(cacheKey);
            boardCount = boards.length();
        }
        // The flag stops a second onCreate on the same instance from replacing pages the pager
        // already holds.
        if(!subFragmentsCreated && boardCount>0){
            createSubFragments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.info_and_topic, null);
        }
        // 缓存的rootView需要判断是否已经被加过parent，
        // 如果有parent需要从parent删除
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ButterKnife.inject(this, rootView);
        // With no cached boards the pager is not built here; the boards are only requested.
        if(boardCount>0){
            setupPager();
        }else{
            requestBoards();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(needRefresh && subFragments != null){
            subFragments[currentIndex].needRefresh = true;
            TopicFragment.needRefresh = false;
        }
    }

    /**
     * Builds one page per board, in list order. Each page gets only its board guid, under
     * boardGuidKey, which TopicSubFragment reads in its onCreate. Each call replaces the whole
     * array.
     */
    private void createSubFragments(){
        subFragments = new TopicSubFragment[boardCount];
        for(int i = 0; i<boardCount; i++){
            TopicSubFragment f = new TopicSubFragment();
            String boardGuid = boards.optJSONObject(i).optString("guid");
            Bundle b = new Bundle();
            b.putString(TopicSubFragment.boardGuidKey, boardGuid);
            f.setArguments(b);
            subFragments[i] = f;
        }
        subFragmentsCreated= true;
    }

    /**
     * Expects boards and subFragments to have the same length, since the adapter takes tab titles
     * from one and pages from the other. While boardsLoaded is false it also asks the server for a
     * fresh list.
     */
    final void setupPager(){
        if(!boardsLoaded){
            requestBoards();
        }
        MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
        adapter.setTitles(boards);
        adapter.setFragments(subFragments);
        pager.setAdapter(adapter);

        // Give the PagerSlidingTabStrip the ViewPager
        tabs.setViewPager(pager);

        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                boardGuid = boards.optJSONObject(currentIndex).optString("guid");
                boardName = boards.optJSONObject(currentIndex).optString("name");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Sets the statics without waiting for a page change, because onPageSelected is not called
        // for the page first shown.
        boardGuid = boards.optJSONObject(currentIndex).optString("guid");
        boardName = boards.optJSONObject(currentIndex).optString("name");
    }

    /**
     * The reply is delivered to onRequestResult below.
     */
    private void requestBoards(){
        RequestHelper.Pdtask pdtask = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
                5, null, 0L, true);
        pdtask.addParam("method", "listProductBoards");
        pdtask.addParam("product_guid", Constants.productGuid);
        SOApplication.getInstance().addTask(pdtask);
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask pdtask) {
        boolean hasNewBoard = false;
        if (pdtask.getParam("method").equals("listProductBoards")) {
            if (pdtask.response != null) {
                JSONArray newBds = pdtask.response.optJSONArray("result");
                // A missing or empty result leaves the boards, the cache and the pager as they
                // are.
                if (newBds != null && newBds.length() != 0) {
                    // The cache is only rewritten when the text differs, but the pages and pager
                    // are rebuilt either way.
                    if (!(boards.toString().equals(newBds.toString()))) {
                        cache.writeFile(newBds.toString().getBytes(), cacheKey, false);
                    }
                    boards = newBds;
                    hasNewBoard = true;
                }
            }
        }
        if (hasNewBoard) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // boardCount must be updated first, because createSubFragments sizes the page
                    // array from it.
                    boardCount = boards.length();
                    createSubFragments();
                    setupPager();
                    boardsLoaded = true;
                }
            });
        }
        super.onRequestResult(pdtask);
    }

}
