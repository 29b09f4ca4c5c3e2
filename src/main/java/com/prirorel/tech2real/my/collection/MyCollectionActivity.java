/*
 * Shows the favorited articles of the user given by UserMangerHelper as a paged, pull-to-refresh
 * list with a swipe-to-delete action. Each network call goes through loadPage or unfavorite, which
 * queue a request task and show the loading indicator. Every result comes back to onRequestResult,
 * which tells the calls apart by their "method" parameter. A page-1 result replaces the shared
 * items array, later pages append to it, and refreshList hands that array to the inner Adapter.
 * The page field tracks the last page asked for, and a successful unfavorite triggers a fresh
 * page-1 load.
 */
package com.prirorel.tech2real.my.collection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.information.InformationDetailActivity;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.DateUtil;
import com.prirorel.tech2real.util.StrUtil;
import com.prirorel.tech2real.util.ViewUtil;
import com.squareup.picasso.Picasso;
import com.swipemenulistview.SwipeMenu;
import com.swipemenulistview.SwipeMenuCreator;
import com.swipemenulistview.SwipeMenuItem;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the list view's refresh and load-more listener; both callbacks set page before calling
 * loadPage.
 */
public class MyCollectionActivity extends BaseGlideBackActivity implements
        PullToRefreshSwipeMenuListView.IXListViewListener {
    PullToRefreshSwipeMenuListView listView;
    LayoutInflater inflater;
    Adapter adapter;
    /**
     * Holds the rows now shown. It is replaced by a new array on every page-1 result, so the
     * adapter's copy of the reference must be updated, which refreshList does.
     */
    JSONArray items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_collection);
        page = 1;
        // initViews must run before the first request, since the result handler uses listView,
        // adapter and items.
        initViews();
        loadPage(1);
    }

    private void initViews() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText("收藏");
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter = new Adapter();
        items = new JSONArray();
        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.listview);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        adapter.setInflater(inflater);
        // The adapter keeps its own reference to items, and getCount reads it, so it is set before
        // setAdapter.
        adapter.setItems(items);
        listView.setAdapter(adapter);

        LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.list_empty);
        TextView emptyTextView = (TextView) findViewById(R.id.list_empty_text);
        emptyTextView.setText(getResources().getString(R.string.collect_null));

        listView.setEmptyView(emptyLayout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The row object is fetched through the list view rather than from items, then
                // serialized into the "infoJson" extra.
                JSONObject obj = (JSONObject) listView.getItemAtPosition(position);
                intent.putExtra("infoJson", obj.toString());
                intent.setClass(MyCollectionActivity.this, InformationDetailActivity.class);
                activity.startActivity(intent);
            }
        });

        // Each row gets one swipe action, a delete button 90 dp wide; it has index 0, which the
        // menu click listener below matches.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                deleteItem.setWidth(dipToPx(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Here position indexes items directly, and the article's "id" field is
                        // sent as article_id.
                        JSONObject obj = items.optJSONObject(position);
                        unfavorite(obj.optString("id"));
                        break;
                }
            }
        });


    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts over at page 1, whose result replaces the list instead of
        // appending to it.
        page = 1;
        loadPage(1);
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request. It is stepped back in onRequestResult if the
        // server returns an empty page or the request fails.
        page++;
        loadPage(page);
    }

    /**
     * Queues removal of one article from favorites. The list is not changed locally;
     * onRequestResult reloads page 1 once a response arrives.
     */
    public void unfavorite(String id) {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this,
                Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "unfavoriteArticle");
        task.addParam("product_guid", Constants.productGuid);
        task.addParam("user_guid", UserMangerHelper.getUserGuid());
        task.addParam("article_id", id);
        SOApplication.getInstance().addTask(task);
        showLoading();
    }

    /**
     * Requests one page of favorites, 10 per page. The argument, not the page field, decides the
     * request, so callers keep the field in step. The page goes out as a string that
     * onRequestResult later compares with "1" to choose between replacing and appending.
     */
    public void loadPage(int page) {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this,
                Constants.apiUrl, null, 5, null, 0L, true);
        task.addParam("method", "listFavoriteArticles");
        task.addParam("product_guid", Constants.productGuid);
        task.addParam("user_guid", UserMangerHelper.getUserGuid());
        task.addParam("page",String.valueOf(page));
        task.addParam("page_size",String.valueOf(10));
        SOApplication.getInstance().addTask(task);
        showLoading();
    }

    private int page = 1;

    @Override
    public void onRequestResult(RequestHelper.Pdtask task) {
        String errorString = getString(R.string.net_connect_wrong);
        boolean isOk = false;
        if (task.getParam("method").equals("listFavoriteArticles")) {
            if (task.getParam("page").equals("1")) {
                if (task.response != null && task.response.optJSONArray("result") != null) {
                    // The new array becomes items; the adapter only sees it once refreshList runs.
                    items = task.response.optJSONArray("result");
                    isOk = true;
                }
            } else {
                if (task.response != null) {
                    JSONArray array = task.response.optJSONArray("result");
                    if (array != null && array.length() != 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // Appending changes the same array the adapter already holds.
                            items.put(array.optJSONObject(i));
                        }
                        isOk = true;
                    } else if (array != null && array.length() == 0) {
                        StrUtil.showToast(activity, "没有更多了");
                        page--;
                        isOk = true;
                    }
                }
                // A failed later page is asked for again by the next load-more.
                if (!isOk) {
                    page--;
                }
            }
        } else if (task.getParam("method").equals("unfavoriteArticle")) {
            // Returns before dismissProgressDialog, so the loading indicator stays up until the page-1
            // reload's own result arrives.
            if (task.response != null) {
                // Page 1 is reloaded so the list is rebuilt from the server's current favorites
                // and paging restarts.
                page = 1;
                loadPage(1);
                return;
            }
        }
        // Reached with isOk false when the response is null, or when a page has no "result" array.
        if (isOk) {
            refreshList();
        } else {
            listView.stopRefresh();
            listView.stopLoadMore();
            StrUtil.showToast(this, errorString);
        }
        dismissProgressDialog();
        super.onRequestResult(task);
    }

    private void refreshList() {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the adapter and list view are only touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is needed after a page-1 result, which swapped items for a new array.
                adapter.setItems(items);
                listView.stopRefresh();
                listView.stopLoadMore();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Presents a JSONArray of article objects as rows of the info_and_product_tem layout.
     */
    class Adapter extends BaseAdapter {
        JSONArray items;
        LayoutInflater inflater;

        public void setItems(JSONArray items) {
            this.items = items;
        }

        public void setInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Keeps a row's child views so that a recycled row skips the findViewById lookups.
         */
        class Tag {
            ImageView image;
            TextView title;
            TextView brief;
            TextView time;
            View bottomLine;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Tag tag = null;
            if (convertView == null) {
                tag = new Tag();
                convertView = inflater.inflate(
                        R.layout.info_and_product_tem, null);

                tag.image = (ImageView) convertView.findViewById(R.id.info_image);
                tag.title = (TextView) convertView.findViewById(R.id.info_title);
                tag.time = (TextView) convertView.findViewById(R.id.info_time);
                tag.brief = (TextView) convertView.findViewById(R.id.info_brief);
                tag.bottomLine = convertView.findViewById(R.id.bottom_line);

                convertView.setTag(tag);
            } else {
                tag = (Tag) convertView.getTag();
            }
            // The divider is hidden on the last row only. Rows are recycled, so this is set on
            // every call and not just on inflation.
            tag.bottomLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

            JSONObject obj = (JSONObject) getItem(position);
            if (obj != null) {
                String imgPath = obj.optString("pictureUrl");
                // Only URLs that begin with this prefix are loaded from the network. Anything else
                // shows the default poster, including the empty string optString returns for a
                // missing key.
                if(imgPath != null && imgPath.indexOf("https://images.example/")  == 0){
                    Picasso.with(activity).load(imgPath).placeholder(R.drawable.default_poster).into(tag.image);
                }else {
                    Picasso.with(activity).load(R.drawable.default_poster).into(tag.image);
                }
                tag.title.setText(obj.optString("name"));
                String brief = obj.optString("brief");
                // getFitLength gives how many characters of brief to keep. Example: a
                // 150-character brief with index 100 becomes its first 100 characters plus "…";
                // with index 150 or more the brief is shown whole.
                int index = ViewUtil.getFitLength(tag.brief, brief, 108);
                brief = index < brief.length() ? brief.substring(0, index)
                        + "…" : brief;
                tag.brief.setText(brief);
                tag.time.setText(DateUtil.formatRelativeTimeString(obj.optString("createdTime")));
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Positions out of range map to 0 instead of throwing.
            return position >= 0 && position < getCount() ? position : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null outside 0 to getCount()-1, and getView checks for that before binding.
            return position >= 0 && position < getCount() ? items
                    .optJSONObject(position) : null;
        }

        @Override
        public int getCount() {
            return items.length();
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates; for example, 90 dp at density
     * 2.0 gives 180 px.
     */
    private int dipToPx(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

}
