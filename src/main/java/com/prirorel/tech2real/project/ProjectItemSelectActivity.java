/*
 * Lets the user pick one project filter value from one of three tabs (district, type or date),
 * hands the choice back through ProjectFragment's static setters, then closes. The starting tab
 * comes from the intent's "type" extra. Each tab load rebuilds the shared items array with a
 * leading catch-all entry. The rest is then filled either from a server request answered in
 * onRequestResult or, for dates, from a fixed local list. Once its contents are complete, items is
 * rebound to the adapter on the UI thread. Row taps read items at the tapped position and branch
 * on selectedTab to decide which filter to set.
 */
package com.prirorel.tech2real.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.util.DateUtil;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;

public class ProjectItemSelectActivity extends BaseGlideBackActivity {
    /**
     * Launching intent, kept by initData; only its "type" extra is read.
     */
    Intent intent;

    TextView districtView;
    TextView typeView;
    TextView dateView;
    public static final int TAB_DISTRICT = 0;
    public static final int TAB_TYPE = 1;
    public static final int TAB_DATE = 2;
    /**
     * Holds one of the TAB_ constants; it decides which tab is highlighted and which filter a row
     * tap sets.
     */
    int selectedTab;

    /**
     * Current option list; it is replaced with a fresh array on every tab load, and server rows
     * are appended after its first entry.
     */
    JSONArray items = new JSONArray();
    adapter listAdapter = new adapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_select);
        // initViews must run before initData, because refreshTabColors, called from initData,
        // writes to the tab views that initViews looks up.
        initViews();
        initData();
        // Loads options for the tab taken from the intent, so the list matches the highlighted tab
        // on first display.
        loadOptions(selectedTab);
    }

    private void initViews() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText("活动");

        districtView = (TextView) findViewById(R.id.project_district);
        districtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadOptions takes the tab as its argument, so it does not depend on selectedTab
                // being updated first.
                loadOptions(TAB_DISTRICT);
                selectedTab = TAB_DISTRICT;
                refreshTabColors();
            }
        });
        typeView = (TextView) findViewById(R.id.project_type);
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOptions(TAB_TYPE);
                selectedTab = TAB_TYPE;
                refreshTabColors();
            }
        });
        dateView = (TextView) findViewById(R.id.project_date);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOptions(TAB_DATE);
                selectedTab = TAB_DATE;
                refreshTabColors();
            }
        });
        ListView listView = (ListView) findViewById(R.id.item_listView);
        // The adapter needs an array before the ListView first calls getCount, which reads
        // data.length() directly.
        listAdapter.setData(items);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every option is an object with a "name" key; that name becomes both the filter
                // value and its label, except for the date shortcuts below.
                String name = items.optJSONObject(position).optString("name");
                switch (selectedTab) {
                    case TAB_DISTRICT:
                        ProjectFragment.setDistrictFilter(name);
                        ProjectFragment.setFilterLabel(name);
                        ProjectFragment.setSelectedTab(selectedTab);
                        finish();
                        break;
                    case TAB_TYPE:
                        ProjectFragment.setTypeFilter(name);
                        ProjectFragment.setFilterLabel(name);
                        ProjectFragment.setSelectedTab(selectedTab);
                        finish();
                        break;
                    case TAB_DATE:
                        // the date filter is the start date followed by the end date
                        if(name.equals("今天")) {
                            // Today: the same formatted date twice, so the range starts and ends
                            // on one day.
                            String firstDate = DateUtil.formatDate(new Date());
                            name = firstDate + firstDate;
                            ProjectFragment.setFilterLabel("今天");
                        }
                        else if(name.equals("明天")) {
                            Calendar calendar = Calendar.getInstance();
                            // Calendar.add rolls over month and year ends, so on the last day of a
                            // month this yields the first day of the next.
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            String firstDate = DateUtil.formatDate(calendar.getTime());
                            name = firstDate + firstDate;
                            ProjectFragment.setFilterLabel("明天");
                        }
                        else if(name.equals("最近一周")) {
                            String firstDate = DateUtil.formatDate(new Date());
                            Calendar calendar = Calendar.getInstance();
                            // Adding 6 days rather than 7 makes a seven-day range counting today;
                            // on the 10th the end date is the 16th.
                            calendar.add(Calendar.DAY_OF_MONTH, 6);
                            name = firstDate + DateUtil.formatDate(calendar.getTime());
                            ProjectFragment.setFilterLabel("最近一周");
                        }
                        else {
                            // The catch-all entry and the weekend entry pass their display text
                            // unchanged as the date filter.
                            ProjectFragment.setFilterLabel(name);
                        }
                        ProjectFragment.setDateFilter(name);
                        ProjectFragment.setSelectedTab(selectedTab);
                        finish();
                        break;

                }
            }
        });
    }

    private void initData() {
        intent = getIntent();
        // A missing extra defaults to the district tab.
        selectedTab = intent.getIntExtra("type", TAB_DISTRICT);
        refreshTabColors();
    }

    final void refreshTabColors() {
        // Posted to the UI thread so it can be called from any thread; selectedTab is read when
        // the runnable runs, not when it is posted. One tab gets theme_color and the other two get
        // title_text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (selectedTab) {
                    case TAB_DISTRICT:
                        districtView.setTextColor(getResources().getColor(R.color.theme_color));
                        typeView.setTextColor(getResources().getColor(R.color.title_text));
                        dateView.setTextColor(getResources().getColor(R.color.title_text));
                        break;
                    case TAB_TYPE:
                        districtView.setTextColor(getResources().getColor(R.color.title_text));
                        typeView.setTextColor(getResources().getColor(R.color.theme_color));
                        dateView.setTextColor(getResources().getColor(R.color.title_text));
                        break;
                    case TAB_DATE:
                        districtView.setTextColor(getResources().getColor(R.color.title_text));
                        typeView.setTextColor(getResources().getColor(R.color.title_text));
                        dateView.setTextColor(getResources().getColor(R.color.theme_color));
                        break;
                }
            }
        });
    }

    private void loadOptions(int type) {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null, 5, null, 0L, true);
        switch (type) {
            case TAB_DISTRICT:
                try {
                    // Starts a fresh array holding only the catch-all entry. Server rows are
                    // appended to it in onRequestResult, so this entry stays first.
                    JSONObject newItem = new JSONObject();
                    newItem.put("name", "不限地区");
                    items = new JSONArray();
                    items.put(newItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The method parameter picks which list the server returns; onRequestResult does
                // not check it and treats any results array the same way.
                task.addParam("method", "listPublishedProjectCity");
                break;
            case TAB_TYPE:
                try {
                    JSONObject newItem = new JSONObject();
                    newItem.put("name", "不限类型");
                    items = new JSONArray();
                    items.put(newItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                task.addParam("method", "listProjectType");
                break;
            case TAB_DATE:
                // date options are fixed locally, no request needed
                try {
                    JSONObject newItem1 = new JSONObject();
                    newItem1.put("name", "不限时间");
                    JSONObject newItem2 = new JSONObject();
                    newItem2.put("name", "今天");
                    JSONObject newItem3 = new JSONObject();
                    newItem3.put("name", "明天");
                    JSONObject newItem4 = new JSONObject();
                    newItem4.put("name", "最近一周");
                    JSONObject newItem5 = new JSONObject();
                    newItem5.put("name", "周末");
                    items = new JSONArray();
                    items.put(newItem1);
                    items.put(newItem2);
                    items.put(newItem3);
                    items.put(newItem4);
                    items.put(newItem5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Rebinding replaces the adapter's reference to the old array; without setData the
                // list would keep showing the previous tab's rows.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.setData(items);
                        listAdapter.notifyDataSetChanged();
                    }
                });
                return;
        }
        // Shared by the district and type requests; the date branch has already returned.
        task.addParam("product_guid", Constants.productGuid);
        SOApplication.getInstance().addTask(task);
        showLoading();
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask task) {
        // Starts as the network error text and is replaced by the server message when a response
        // arrives without results.
        String message = getString(R.string.net_connect_wrong);
        boolean success = false;
        if (task.response != null) {
            JSONArray array = task.response.optJSONArray("results");
            // Results are appended after the catch-all entry; with two cities returned, the list
            // becomes three rows with the catch-all first.
            if (array != null && array.length() > 0) {
                for (int i=0; i<array.length(); i++) {
                    items.put(array.optJSONObject(i));
                }
                success = true;
            } else {
                message = task.response.optString("message");
            }
        }
        if (!success) {
            StrUtil.showToast(this, message);
        }
        // Rebound even on failure, so the list shows at least the catch-all entry built in
        // loadOptions.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.setData(items);
                listAdapter.notifyDataSetChanged();
            }
        });
        dismissProgressDialog();
        super.onRequestResult(task);
    }

    /**
     * Text-only list over a JSONArray. data must be set through setData before the list first
     * queries it, and positions outside the array yield null items.
     */
    class adapter extends BaseAdapter {
        JSONArray data;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions map to 0 instead of throwing.
            return 0 <= position && position < getCount() ?
                    position : 0;
        }

        @Override
        public int getCount() {
            return data.length();
        }

        public JSONObject getItemAt(int position) {
            // The range guard lets getView and getItem ask for any position; optJSONObject also
            // returns null for an entry that is not an object.
            if (0 <= position && position < getCount()) {
                return data.optJSONObject(position);
            } else {
                return null;
            }
        }

        public void setData(JSONArray newData) {
            data = newData;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Tag tag;
            // Only new rows inflate the layout and cache their two child views in a Tag; recycled
            // rows reuse the cached references.
            if (view == null) {
                tag = new Tag();
                view = layoutInflater.inflate(R.layout.only_text_list_item, null);
                tag.textView = (TextView) view.findViewById(R.id.text);
                tag.bottomLine = view.findViewById(R.id.bottom_line);
                view.setTag(tag);
            } else {
                tag = (Tag) view.getTag();
            }
            // Decided for every position, as recycled rows come back with another row's divider.
            if (position >= getCount()-1) {
                tag.bottomLine.setVisibility(View.GONE);
            } else {
                tag.bottomLine.setVisibility(View.VISIBLE);
            }
            JSONObject item = getItemAt(position);
            if (item != null) {
                tag.textView.setText(item.optString("name"));
            }
            return view;
        }

        private class Tag {
            TextView textView;
            View bottomLine;
        }
    }
}
