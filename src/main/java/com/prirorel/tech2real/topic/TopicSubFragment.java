/*
 * Shows one board's topics in a pull-to-refresh list, ten per page. onCreate takes the board guid
 * from the arguments and shows that board's cached topics at once. The first onCreateView wires
 * the list and requests page 1. Pulling down reloads page 1, and pulling up asks for the next
 * page. onRequestResult replaces the list and cache for page 1 and appends later pages, then
 * redraws on the UI thread. Tapping a topic reports a view and opens TopicDetailActivity with the
 * topic's JSON.
 */
package com.prirorel.tech2real.topic;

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

public class TopicSubFragment extends BaseFragment {
	JSONArray topics;
	private CacheUtil cache = new CacheUtil();
	/**
	 * One cache file per board, named "topic_" plus the board guid.
	 */
	private String cacheKey;
	private String boardGuid;
	private View rootView;
	@InjectView(R.id.mList)
	PullToRefreshListView mainList;
	@InjectView(R.id.list_empty)
	LinearLayout emptyPlaceHold;
	MyListViewForTopicAdapter adapter;
	/**
	 * The last page asked for; it is 1 after any reload.
	 */
	int currentPage = 1;
	/**
	 * TopicFragment stores each page's board guid under this key.
	 */
	public static String boardGuidKey="boardGuId";//供外部获取key用
	ListView listView;
	/**
	 * Set by TopicFragment.onResume on the page that is showing, and used up here in onResume.
	 */
	protected boolean needRefresh=false;
	/**
	 * The list is wired once per instance, and a kept rootView keeps its adapter, so later
	 * onCreateView calls skip this.
	 */
	private boolean adapterReady = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boardGuid = getArguments().getString(boardGuidKey);
		cacheKey = cache.getCachePath(context) + "topic_" + boardGuid;
		// 加载缓存
		if (topics==null) {
			topics = cache.readJsonArray(cacheKey);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.only_ptr_list, null);
		}
		// 缓存的rootView需要判断是否已经被加过parent，
		// 如果有parent需要从parent删除
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		ButterKnife.inject(this, rootView);
		// Page 1 is fetched even when cached topics are already on screen, so the cache is only
		// shown until the reply comes.
		if(!adapterReady){
			initList();
			currentPage = 1;
			loadTopicPage(currentPage);
		}
		// Data that came while the view was away reached no list: the empty view is checked again.
		listView.setEmptyView(emptyPlaceHold);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from page 1 and resets paging, as a pull-down does.
		if(needRefresh){
			currentPage = 1;
			loadTopicPage(1);
			needRefresh = false;
		}
	}

	// 初始化列表
	private void initList() {
		adapter = new MyListViewForTopicAdapter();
		adapter.setContext(getActivity());
		// BOTH allows pulling down to reload and pulling up for more. The proxy for the end edge
		// only (false, true) gets the pull-up labels.
		mainList.setMode(PullToRefreshBase.Mode.BOTH);// 拉动刷新模式
		mainList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
		mainList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
		mainList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				loadTopicPage(currentPage);
			}

			// 上拉刷新
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The page is advanced before the request. onRequestResult steps it back if that
				// page comes back empty or fails.
				currentPage += 1;
				loadTopicPage(currentPage);
			}
		});
		listView = mainList.getRefreshableView();
		listView.setEmptyView(emptyPlaceHold);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		adapter.setInflater(inflater);
		// The list starts with the cached topics read in onCreate.
		adapter.setData(topics);
		listView.setAdapter(adapter);
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The row object is a JSONObject taken from the topics array. Its guid is
				// reported, and the whole object is passed as a string extra.
				JSONObject t = (JSONObject)listView.getItemAtPosition(position);
				sendViewTopic(t.optString("guid"));
				intent.putExtra("topicJson", t.toString());
				intent.setClass(getActivity(), TopicDetailActivity.class);
				startActivity(intent);
			}
		});
		adapterReady = true;
	}

	/**
	 * Reports that a topic was opened. onRequestResult ignores its reply.
	 */
	public void sendViewTopic(String topicGuid) {
		RequestHelper.Pdtask pdtask = new RequestHelper.Pdtask(this, this,
				Constants.apiUrl, null, 5, null, 0L, true);
		pdtask.addParam("method", "viewTopic");
		pdtask.addParam("user_guid", UserMangerHelper.getUserGuid());
		pdtask.addParam("post_guid", topicGuid);
		SOApplication.getInstance().addTask(pdtask);
	}

	// 请求版块的一页话题
	void loadTopicPage(int pageIndex) {
		RequestHelper.Pdtask pdtask = new RequestHelper.Pdtask(this, this,
				Constants.apiUrl, null, 5, null, 0L, true);
		pdtask.addParam("method", "listProductTopicsByBoard");
		pdtask.addParam("product_guid", Constants.productGuid);
		pdtask.addParam("board_guid",boardGuid);
		pdtask.addParam("user_guid", UserMangerHelper.getUserGuid());
		pdtask.addParam("page", String.valueOf(pageIndex));
		pdtask.addParam("page_size", String.valueOf(10));
		SOApplication.getInstance().addTask(pdtask);
	}

	@Override
	public void onRequestResult(RequestHelper.Pdtask pdtask) {
		boolean hasNewData = false;
		if (pdtask.getParam("method").equals("listProductTopicsByBoard")) {
			// Page "1" replaces the list and the cache; a reply without a result array keeps both.
			// Later pages are only appended in memory.
			if (pdtask.getParam("page").equals("1")) {
				if (pdtask.response != null && pdtask.response.optJSONArray("result") != null) {
					topics = pdtask.response.optJSONArray("result");
					cache.writeFile(topics.toString().getBytes(),
							cacheKey, false);
					hasNewData = true;
				}
			} else {
				if (pdtask.response != null) {
					JSONArray result = pdtask.response.optJSONArray("result");
					// Example: a pull-up moves currentPage from 2 to 3 and asks for page 3. An
					// empty array shows a toast and sets it back to 2, so the next pull-up asks
					// for page 3 again.
					if (result != null && result.length() != 0) {
						for (int i = 0; i < result.length(); i++) {
							topics.put(result.optJSONObject(i));
						}
						hasNewData = true;
					} else if (result != null && result.length() == 0) {
						StrUtil.showToast(getActivity(), "没有更多了");
						currentPage--;
						hasNewData = true;
					}
				}
				// A failed later page is stepped back too, so the next pull-up asks for it again.
				if (!hasNewData) {
					currentPage--;
				}
			}
		} else if(pdtask.getParam("method").equals("viewTopic")){
			// Returns before the refresh indicator is touched and before the base class sees the
			// reply.
			return;
		}

		// Page 1 puts a new array in topics, so setData must come before notifyDataSetChanged.
		// Both branches end the pull indicator.
		if (hasNewData) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.setData(topics);
					mainList.onRefreshComplete();
					adapter.notifyDataSetChanged();
				}
			});
		}else{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainList.onRefreshComplete();
				}
			});
		}
		super.onRequestResult(pdtask);
	}
}
