/*
 * Hosts two paged lists of the user's content, topics on tab 0 and replies on tab 1, each a
 * MyTopicFragment given its type through ARG_TYPE. In onCreate, views must be injected and tabData
 * built before initViews, because initViews wires the pager adapter with those fields and titles.
 * The edit button puts only the fragment at currentPage into edit mode, locks the tab strip and
 * swaps the header to a cancel button; cancel and resetEditMode undo all three. A rightward fling
 * on the first tab closes the activity with a slide-out animation.
 */
package com.prirorel.tech2real.my.myTopics;

import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.prirorel.tech2real.ui.activity.base.BaseActivity;
import com.prirorel.tech2real.ui.view.control.MyPagerAdapter;
import com.prirorel.tech2real.ui.view.control.NoScrollTabStrip;
import com.prirorel.tech2real.ui.view.control.NoScrollViewPager;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTopicActivity extends BaseActivity {
    /**
     * Tab title objects in the same order as the fragments array; they are handed to the pager
     * adapter as titles.
     */
    private JSONArray tabData = new JSONArray();
    /**
     * Index of the selected page, kept current by the page change listener; it picks the fragment
     * that edit mode applies to and decides whether the back fling is armed.
     */
    int currentPage = 0;
    @InjectView(R.id.edit_button)
    TextView editButton;
    MyTopicFragment[] fragments;
    @InjectView(R.id.pager)
    NoScrollViewPager pager;
    @InjectView(R.id.tabs)
    NoScrollTabStrip tabs;
    private GestureDetectorCompat gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_topic);
        ButterKnife.inject(this);
        gestureDetector = new GestureDetectorCompat(this, new ActivityGestureListener());
        initTabData();
        initViews();
    }

    private void initTabData(){
        try {
            JSONObject topic = new JSONObject();
            topic.put("name", "我的主题");
            JSONObject reply = new JSONObject();
            reply.put("name", "我的回复");
            tabData.put(topic);
            tabData.put(reply);
        } catch (JSONException e) {
            // A failure is only logged, which leaves tabData holding whatever titles were added
            // before it.
            e.printStackTrace();
        }
    }

    private void initViews(){
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.titleTextView)).setText("我的话题");
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabs.setNoScroll(true);//顶部tab不能滚动
                // Edit mode targets fragments[currentPage] at the moment of the tap, and cancel
                // relies on the same index still being current.
                fragments[currentPage].setEditMode(true);//显示多选框
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.left_back).setVisibility(View.GONE);
                        findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.edit_button).setVisibility(View.GONE);
                    }
                });
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabs.setNoScroll(false);
                fragments[currentPage].setEditMode(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.left_back).setVisibility(View.VISIBLE);
                        findViewById(R.id.cancel_button).setVisibility(View.GONE);
                        findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        //初始化tab中的Fragment
        fragments = new MyTopicFragment[2];
        fragments[0] = new MyTopicFragment();
        fragments[1] = new MyTopicFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MyTopicFragment.ARG_TYPE,MyTopicFragment.TYPE_TOPIC);
        fragments[0].setArguments(bundle);
        bundle = new Bundle();
        bundle.putInt(MyTopicFragment.ARG_TYPE,MyTopicFragment.TYPE_REPLY);
        fragments[1].setArguments(bundle);
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
        adapter.setTitles(tabData);
        adapter.setFragments(fragments);
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        // Starts on the topic tab, which matches currentPage's initial value of 0.
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Events that no child consumed also reach the detector here, on any page.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        // Feeds the detector before any child sees the event, but only on the first page, so on
        // later pages a horizontal swipe belongs to the pager alone. super still dispatches every
        // event, so child views keep working.
        if(currentPage<=0)
            gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * 手势监听类
     */
    private class ActivityGestureListener extends GestureDetector.SimpleOnGestureListener{
        /**
         * Minimum rightward travel, in raw pixels, for a fling to count as back.
         */
        private float minFlingDistance = 100;
        @Override
        public boolean onFling(MotionEvent event1,MotionEvent event2,float velocityX,float velocityY){
            boolean result = false;
            float xDistance = event2.getX() - event1.getX();
            // Horizontal travel must be positive and larger than vertical travel. A dx of 150 with
            // a dy of 40 qualifies, a dx of 150 with a dy of 160 does not, and any leftward fling
            // fails because its dx is negative.
            boolean xMove = xDistance > Math.abs(event2.getY() - event1.getY());
            //向右滑
            if(xMove  && xDistance > minFlingDistance){
                onBackPressed();
                result = true;
            }
            return result;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Gives the screen being revealed no enter animation, while this one leaves with
        // out_from_right.
        overridePendingTransition(0,R.anim.out_from_right);
    }

    /**
     * Performs the same steps as the cancel button and is public, so code outside this activity
     * can leave edit mode.
     */
    public void resetEditMode(){
        tabs.setNoScroll(false);
        fragments[currentPage].setEditMode(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.left_back).setVisibility(View.VISIBLE);
                findViewById(R.id.cancel_button).setVisibility(View.GONE);
                findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
            }
        });
    }
}
