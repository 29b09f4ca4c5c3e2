/*
 * Lists the current user's own topics or replies, chosen by the ARG_TYPE argument, in a
 * pull-to-refresh list, and lets entries be selected and deleted in an edit mode. loadPage and
 * deleteTopics queue requests on the application. onRequestResult tells the replies apart by their
 * method param and replaces or extends the shared items array. It then resets the selected flags
 * to items' length and redraws through refreshViews. setEditMode swaps the item click listener
 * between toggling a selection and opening TopicDetailActivity.
 */
package com.prirorel.tech2real.my.myTopics;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.topic.MyListViewForTopicAdapter;
import com.prirorel.tech2real.topic.TopicDetailActivity;
import com.prirorel.tech2real.ui.activity.base.BaseFragment;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTopicFragment extends BaseFragment {

    /**
     * The fragment must be created with arguments holding this key. A missing key reads as 0,
     * which matches neither type, so no adapter is set and loadPage sends nothing.
     */
    public static String ARG_TYPE = "ARG_TYPE";
    public static int TYPE_TOPIC = 213;
    public static int TYPE_REPLY = 214;
    @InjectView(R.id.mList)
    PullToRefreshListView mainList;
    @InjectView(R.id.list_empty)
    LinearLayout emptyPlaceHold;
    @InjectView(R.id.delete_btn)
    TextView deleteBtn;
    private MyTopicActivity activity;
    MyListViewForTopicAdapter topicAdapter;
    ListView listView;
    MyReplayAdapter replyAdapter;
    JSONArray items;
    /**
     * One flag per entry in items, indexed like items. It is rebuilt, all false, after each
     * successful load and on every edit-mode change.
     */
    boolean[] selected;
    int type;
    int page = 1;
    int selectedCount = 0;
    boolean editMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, or creation fails before any view exists.
        type = getArguments().getInt(ARG_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_topic_view, null);
        ButterKnife.inject(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MyTopicActivity, whose resetEditMode is called after a
        // successful delete.
        activity = ((MyTopicActivity) getActivity());

        // setupList must run first: it creates items and the adapters that loadPage's result and
        // refreshListeners' refreshViews both touch.
        setupList();
        page = 1;
        loadPage(page);

        refreshListeners();
    }

    void setupList() {
        topicAdapter = new MyListViewForTopicAdapter();
        replyAdapter = new MyReplayAdapter();
        topicAdapter.setContext(getActivity());
        replyAdapter.setContext(getActivity());
        items = new JSONArray();
        mainList.setMode(PullToRefreshBase.Mode.BOTH);
        // Only the pull-up (end) loading layout gets these labels; the pull-down layout keeps its
        // defaults.
        mainList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        mainList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        mainList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                loadPage(page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pre-increment, so page already holds the requested number. An empty result or a
                // failed request steps it back in onRequestResult.
                loadPage(++page);
            }
        });
        listView = mainList.getRefreshableView();
        listView.setEmptyView(emptyPlaceHold);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The empty items array is handed to the adapter now. Later loads may replace the array
        // object, so refreshViews passes the current one again each time.
        if (type == TYPE_TOPIC) {
            topicAdapter.setInflater(inflater);
            topicAdapter.setData(items);
            listView.setAdapter(topicAdapter);
        } else if (type == TYPE_REPLY) {
            replyAdapter.setInflater(inflater);
            replyAdapter.setItems(items);
            listView.setAdapter(replyAdapter);
        }
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a comma-separated id list, e.g. selected {true,false,true} with postIds
                // 11 and 13 gives "11,13," and the trailing comma is then cut to "11,13". The
                // button is clickable only while selectedCount is above zero, per refreshViews.
                StringBuilder builder = new StringBuilder();
                int length = selected.length;
                for (int i = 0; i < length; i++) {
                    if (selected[i]) {
                        builder.append(items.optJSONObject(i).optString("postId"));
                        builder.append(",");
                    }
                }
                builder.deleteCharAt(builder.length() - 1);
                deleteTopics(builder.toString());
            }
        });
    }

    void loadPage(int page) {
        RequestHelper.Pdtask pdtask = new RequestHelper.Pdtask(this, this,
                Constants.apiUrl, null,
                5, null, 0L, true);
        // The list method follows the fragment type, and the page size is fixed at 10 per request.
        if (type == TYPE_TOPIC) {
            pdtask.addParam("method", "listMyTopic");
        } else if (type == TYPE_REPLY) {
            pdtask.addParam("method", "listMyReplies");
        } else {
            return;
        }
        pdtask.addParam("product_guid", Constants.productGuid);
        pdtask.addParam("user_guid", UserMangerHelper.getUserGuid());
        pdtask.addParam("page", String.valueOf(page));
        pdtask.addParam("page_size", String.valueOf(10));
        // The reply is handled in onRequestResult, which reads back the method and page params set
        // here.
        SOApplication.getInstance().addTask(pdtask);
    }

    private void deleteTopics(String ids) {
        RequestHelper.Pdtask pdtask = new RequestHelper.Pdtask(this, this,
                Constants.apiUrl, null,
                5, null, 0L, true);
        pdtask.addParam("method", "deleteMyTopics");
        pdtask.addParam("post_ids", ids);
        pdtask.addParam("user_guid", UserMangerHelper.getUserGuid());
        SOApplication.getInstance().addTask(pdtask);

        // The loading display stays up until onRequestResult calls dismissProgressDialog.
        showLoading();
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask pdtask) {
        // Defaults to the network error text; only a delete reply whose code is not 200 replaces
        // it with the server's message.
        String errorMsg = getResources().getString(R.string.net_connect_wrong);
        boolean success = false;
        if (pdtask.getParam("method").equals("listMyTopic") ||
                pdtask.getParam("method").equals("listMyReplies")) {
            // the first page replaces the list, later pages are appended
            if (pdtask.getParam("page").equals("1")) {
                // Page 1 swaps in the returned array as the new items, so earlier pages and
                // selections are dropped. A missing result array counts as failure.
                if (pdtask.response != null && pdtask.response.optJSONArray("result") != null) {
                    success = true;
                    items = pdtask.response.optJSONArray("result");
                }
            } else {
                if (pdtask.response != null) {
                    JSONArray response = pdtask.response.optJSONArray("result");
                    // A null result array leaves success false, so the decrement below applies. An
                    // empty array counts as success, but its decrement above already rolled the
                    // page back. Example: on page 3 a pull-up asks for 4, an empty reply sets page
                    // back to 3, and the next pull-up asks for 4 again.
                    if (response != null && response.length() != 0) {
                        success = true;
                        for (int i = 0; i < response.length(); i++) {
                            items.put(response.optJSONObject(i));
                        }
                    } else if (response != null && response.length() == 0) {
                        success = true;
                        StrUtil.showToast(getActivity(), "没有更多了");
                        // nothing more to load, step the page counter back
                        page--;
                    }
                }
                // a failed page is asked for again by the next pull-up
                if (!success) {
                    page--;
                }
            }
        } else if (pdtask.getParam("method").equals("deleteMyTopics")) {
            if (pdtask.response != null) {
                JSONObject json = pdtask.response;
                // On code 200 the list is reloaded from page 1 and the method returns early, so
                // the toast, the second dismiss and the superclass call are skipped for this
                // reply. The reload's own result arrives later through this method.
                if (json.optInt("code") == 200) {
                    dismissProgressDialog();
                    activity.resetEditMode();
                    page = 1;
                    loadPage(page);
                    return;
                } else {
                    errorMsg = json.optString("message");
                }
            }
        }

        if (success) {
            // Every successful load clears the selection, so indexes into selected always match
            // the current items.
            selected = new boolean[items.length()];
            selectedCount = 0;
            refreshViews();
        } else {
            // onRefreshComplete is posted to the UI thread so the pull indicator stops even though
            // no data changed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainList.onRefreshComplete();
                }
            });
            StrUtil.showToast(getActivity(), errorMsg);
        }
        dismissProgressDialog();
        super.onRequestResult(pdtask);
    }

    final void refreshViews() {
        // All view work is posted to the UI thread, so this can be called from request callbacks
        // as well as click handlers.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == TYPE_TOPIC) {
                    topicAdapter.setData(items);
                    topicAdapter.notifyDataSetChanged();
                } else if (type == TYPE_REPLY) {
                    replyAdapter.setItems(items);
                    replyAdapter.notifyDataSetChanged();
                }

                mainList.onRefreshComplete();
                // The delete button shows only in edit mode, and it is enabled and theme-colored
                // only while at least one entry is selected.
                if (editMode) {
                    deleteBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteBtn.setVisibility(View.GONE);
                }

                if (selectedCount > 0) {
                    deleteBtn.setClickable(true);
                    deleteBtn.setTextColor(getResources().getColor(R.color.theme_color));
                } else {
                    deleteBtn.setClickable(false);
                    deleteBtn.setTextColor(getResources().getColor(R.color.main_text));
                }
            }
        });
    }

    public void setEditMode(boolean editable) {
        editMode = editable;
        // Entering or leaving edit mode starts with nothing selected, as the adapters' check boxes do.
        selected = new boolean[items.length()];
        selectedCount = 0;
        if (type == TYPE_TOPIC) {
            topicAdapter.setEditMode(editable);
        } else {
            // Any type other than TYPE_TOPIC goes to the reply adapter here, unlike setupList,
            // which checks both values.
            replyAdapter.setDeleteMode(editable);
        }
        refreshListeners();
    }

    private void refreshListeners() {
        if (editMode) {
            mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (type == TYPE_TOPIC) {
                        // The click position is shifted down by one before it indexes the adapters
                        // and selected, so position 1 maps to item 0. The adapter and this array
                        // are toggled in step to keep the check marks and selectedCount agreeing.
                        topicAdapter.setSelectedPosition(position - 1);
                    } else {
                        replyAdapter.setSelectedPosition(position - 1);
                    }
                    selected[position - 1] = !selected[position - 1];
                    if (selected[position - 1]) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    refreshViews();
                }
            });
        } else {
            mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    // Outside edit mode the item is read through getItemAtPosition, which takes
                    // the unshifted position. Topics pass their whole JSON to the detail screen,
                    // while replies pass only their parentPostId as the topic id.
                    JSONObject json = (JSONObject) listView.getItemAtPosition(position);
                    if (type == TYPE_TOPIC) {
                        intent.putExtra("topicJson", json.toString());
                    } else {
                        intent.putExtra("topicId", json.optString("parentPostId"));
                    }
                    intent.setClass(getActivity(), TopicDetailActivity.class);
                    startActivity(intent);
                }
            });
        }
        // Redraws so the delete button's visibility and state follow the mode just installed.
        refreshViews();
    }
}
