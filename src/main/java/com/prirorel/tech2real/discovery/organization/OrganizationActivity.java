/*
 * Lists the organizations of one type, given by the typeGUId extra, ten per page. Pulling down
 * reloads from page 1, and pulling up loads the next page. Each request is a listInstitutions
 * task. onRequestResult replaces the list for page 1, appends for later pages, keeps the page
 * counter in step and always ends the pull animation on the UI thread. Tapping a row passes that
 * organization's JSON text to OrganizationDetailActivity.
 */
package com.prirorel.tech2real.discovery.organization;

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

public class OrganizationActivity extends BaseGlideBackActivity {
    MyListViewForOrganizationAdapter adapter;



    PullToRefreshListView pullToRefreshList;
    ListView listView;
    JSONArray orgs;
    private String typeGuid;
    /**
     * The page most recently requested. It is reset to 1 on pull-down and stepped back when a later
     * page comes back empty or fails.
     */
    int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptr_list_with_title);
        typeGuid = getIntent().getStringExtra("typeGUId");
        page = 1;
        initViews();
        loadOrganizations(1);
    }

    private void initViews() {

        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText("发现");
        // orgs starts as an empty array so the adapter has a list to count before the first result
        // arrives.
        adapter = new MyListViewForOrganizationAdapter();
        adapter.setActivity(this);
        orgs = new JSONArray();
        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.mList);
        pullToRefreshList.setBackgroundColor(getResources().getColor(R.color.background_gary));
        // BOTH allows pulling from either end, and the labels set below apply only to the end
        // (pull-up) loading view.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        pullToRefreshList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Pull-down starts over: the counter goes back to 1, and the page 1 result
                // replaces the whole list.
                page = 1;
                loadOrganizations(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // The counter advances before the request. onRequestResult steps it back if the
                // page is empty or fails, so the next pull-up asks for the same page again.
                loadOrganizations(++page);
            }
        });
        listView = pullToRefreshList.getRefreshableView();
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.list_empty);
        // The empty view is shown while the adapter has no rows.
        listView.setEmptyView(emptyView);
        adapter.setInflater(layoutInflater);
        adapter.setItems(orgs);
        listView.setAdapter(adapter);

        pullToRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                Intent intent = new Intent();
                // The row's JSONObject is serialized to text because it travels as a string extra,
                // and the detail screen parses it back.
                JSONObject org = (JSONObject) listView.getItemAtPosition(i);
                intent.putExtra("orgJson",org.toString());
                intent.setClass(OrganizationActivity.this,OrganizationDetailActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * The parameter, not the field, chooses the page. It is sent as text with a fixed size of 10.
     */
    private void loadOrganizations(int page) {

        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
            5, null, 0, true);
        task.addParam("method", "listInstitutions");
        task.addParam("product_guid", Constants.productGuid);
        task.addParam("type_guid", typeGuid);
        task.addParam("page", String.valueOf(page));
        task.addParam("size", String.valueOf(10));
        SOApplication.getInstance().addTask(task);
        showLoading();
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask task) {
        String err = getString(R.string.net_connect_wrong);
        boolean isUIChange = false;
        if (task.getParam("method").equals("listInstitutions")) {
            // Page 1 replaces orgs with a new array object, so the adapter must be handed it again
            // below. A failed page 1 leaves the counter at 1 and the old list showing.
            if (task.getParam("page").equals("1")) {
                if (task.response != null && task.response.optJSONArray("result") != null) {
                    orgs = task.response.optJSONArray("result");
                    isUIChange = true;
                }
            } else {
                if (task.response != null) {
                    JSONArray temp = task.response.optJSONArray("result");

                    if(temp!=null&&temp.length()!=0){
                        // Later pages are appended to the array the adapter already holds.
                        for(int i = 0; i < temp.length(); i++) {
                            orgs.put(temp.optJSONObject(i));

                        }
                        isUIChange = true;
                    }else if(temp!=null&&temp.length()==0){
                        StrUtil.showToast(this, "没有更多了");
                        // An empty page counts as a UI change, so the user sees the no-more toast
                        // instead of the network error toast.
                        page--;
                        isUIChange = true;
                    }
                }
                // A missing response or result array also steps the counter back. With three pages
                // loaded, a failed request for page 4 leaves page at 3.
                if (!isUIChange) {
                    page--;
                }
            }
        }

        if(isUIChange){
            // The list refresh and onRefreshComplete must run on the UI thread because they touch
            // views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(orgs);
                    pullToRefreshList.onRefreshComplete();
                    adapter.notifyDataSetChanged();
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pullToRefreshList.onRefreshComplete();
                }
            });
            StrUtil.showToast(this, err);
        }
        // Runs for every result, whether or not it succeeded.
        dismissProgressDialog();

        super.onRequestResult(task);
    }

}
