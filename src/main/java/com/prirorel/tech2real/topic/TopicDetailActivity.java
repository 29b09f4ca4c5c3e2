/*
 * Shows one topic with its author, counters and like state, and below it a pull-to-refresh list of
 * replies. The topic arrives either as JSON in the intent or is fetched by id; once it is shown,
 * showTopic records its guid and postId and requests the first reply page. Every network call is
 * an RequestHelper.Pdtask queued on the application. Each reply comes back to onRequestResult,
 * which branches on the task's "method" parameter to replace or append replies, update reply and
 * like counts, or undo a like toggle the server rejected. Comments and replies to a comment go
 * through a shared PopCommentDialog, in mode 0 for the topic and mode 1 for a chosen reply.
 */
package com.prirorel.tech2real.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.ui.view.control.CircleTransform;
import com.prirorel.tech2real.ui.view.dialog.PopCommentDialog;
import com.prirorel.tech2real.util.DateUtil;
import com.prirorel.tech2real.util.StrUtil;
import com.squareup.picasso.Picasso;

import java.util.Date;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseGlideBackActivity {
    public static final int REQUEST_CODE=1713;
    /**
     * The same array object is handed to the adapter; page 1 swaps in a new array, and later pages
     * append to it.
     */
    JSONArray replies;
    JSONObject topic;
    private String postId;
    private String postGuid;
    PullToRefreshListView mList;
    RepliesListAdapter mAdapter;
    /**
     * Last page requested by pull-up. Pull-up pre-increments it and an empty or failed page steps
     * it back, so the next pull-up asks for the same page again.
     */
    int page = 1;

    PopCommentDialog mDialog;

    ImageView userFace,praiseIcon;
    TextView userName,topicTitle,topicContent,topicDate,praiseNum;
    TextView browseNum, commentNum,commentCount;

    /**
     * Local copies of the server counts, adjusted as comments or likes succeed so the header
     * changes without reloading the topic.
     */
    int replyCount;
    int likeCount;
    boolean liked;

    String[] paramNames = {"product_guid","user_guid","post_guid","comment"};
    /**
     * Values passed with paramNames when commenting on the topic; showTopic fills them once the
     * topic's guid is known.
     */
    String[] commentParams=new String[5];
    /**
     * Rebuilt on every row click from the clicked reply's guid.
     */
    String[] replyParams=new String[5];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_detail);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //title
        TextView tvTitle = (TextView) findViewById(R.id.titleTextView);
        tvTitle.setText("话题");
        replies = new JSONArray();

        mAdapter = new RepliesListAdapter();
        mAdapter.setReplies(replies);
        mAdapter.setContext(this);
        mAdapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        userFace= (ImageView) findViewById(R.id.topic_user_face);
        userName= (TextView) findViewById(R.id.topic_user_name);
        topicTitle= (TextView) findViewById(R.id.topic_title);
        topicContent= (TextView) findViewById(R.id.topic_content);
        topicDate = (TextView) findViewById(R.id.topic_create_date);
        praiseIcon= (ImageView) findViewById(R.id.topic_praise_icon);
        praiseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UserMangerHelper.isLoggedIn()) {
                    // The like state and count change before the server answers; onRequestResult
                    // flips them back if the call fails.
                    liked=!liked;
                    refreshLikeView();
                    toggleLike();
                }else {
                    showLoginPrompt();
                }
            }
        });
        praiseNum = (TextView) findViewById(R.id.topic_praise_num);
        browseNum = (TextView) findViewById(R.id.topic_browse_num);
        commentNum = (TextView) findViewById(R.id.topic_comment_num);
        mList = (PullToRefreshListView) findViewById(R.id.mList);
        // BOTH allows pull-down (reload page 1) and pull-up (next page); only the bottom loading
        // labels are customized.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        mList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        mList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        //下拉刷新，上拉加载下一页
        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                loadReplies(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                loadReplies(++page);
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(UserMangerHelper.isLoggedIn()) {
                    // The reply index is taken as the clicked position minus one, so position 1
                    // opens a reply to replies[0].
                    replyParams = new String[]{"commentProductTopic", Constants.productGuid, UserMangerHelper.getUserGuid(),
                            replies.optJSONObject(i-1).optString("guid") };
                    mDialog.setParams(paramNames, replyParams);
                    mDialog.setMode(1);
                    mDialog.setReplyName(replies.optJSONObject(i-1).optString("createUserNickname"));
                    mDialog.show();
                }else {
                    showLoginPrompt();
                }
            }
        });

        ListView listView=mList.getRefreshableView();
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.list_empty);
        TextView emptyText=(TextView) findViewById(R.id.list_empty_text);
        emptyText.setText("还没有回复，快来抢沙发啊");
        listView.setEmptyView(emptyView);
        listView.setAdapter(mAdapter);

        // Created after the listeners above are set, which is fine because they only touch mDialog
        // when clicked.
        mDialog = new PopCommentDialog(this);
        LinearLayout commentFrame= (LinearLayout) findViewById(R.id.comment_frame);
        commentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UserMangerHelper.isLoggedIn()) {
                    // Index 2 is refreshed with the current user's guid on each click, since
                    // showTopic filled the array with the guid at that earlier time.
                    commentParams[2] = UserMangerHelper.getUserGuid();
                    mDialog.setParams(paramNames, commentParams);
                    mDialog.setMode(0);
                    mDialog.show();
                }else {
                    showLoginPrompt();
                }
            }
        });
        TextView commentHint= (TextView) findViewById(R.id.comment_hint);
        commentHint.setHint(R.string.reply_hint);

        commentCount= (TextView) findViewById(R.id.comment_count);
        handleIntent();
    }
    private void handleIntent(){
        Intent intent=getIntent();
        // An intent with topicJson shows the topic at once; one with only topicId fetches it
        // first; with neither, nothing is shown.
        if(intent.hasExtra("topicJson"))
        {
            try {
                topic=new JSONObject(intent.getStringExtra("topicJson"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showTopic();
        }
        else if(intent.hasExtra("topicId")) {
            postId=intent.getStringExtra("topicId");
            loadTopic(postId);
        }
    }
    /**
     * Asks for a single post with page_size 1; onRequestResult takes element 0 of the result as
     * the topic.
     */
    private void loadTopic(String topicId){
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
                5, null, 0, true);
        task.addParam("method", "listProductPostWithReply");
        task.addParam("post_id", topicId);
        // The user's guid lets the server say whether this user likes the topic (userLikeFlag).
        task.addParam("user_guid", UserMangerHelper.getUserGuid());
        task.addParam("page","1");
        task.addParam("page_size", "1");
        SOApplication.getInstance().addTask(task);
        showLoading();
    }
    final void toggleLike(){
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
                5, null, 0, true);
        // liked has already been flipped by the click, so it names the state being requested.
        if(liked) {
            task.addParam("method", "likeMakermeetTopic");
        }else {
            task.addParam("method", "unlikeTopic");
        }
        task.addParam("product_guid", Constants.productGuid);
        task.addParam("post_guid", postGuid);
        task.addParam("user_guid", UserMangerHelper.getUserGuid());
        SOApplication.getInstance().addTask(task);
        showLoading();
    }
    /**
     * The page number travels as a task parameter, and onRequestResult reads it back to choose
     * between replacing the list and appending to it.
     */
    private void loadReplies(int currentPage) {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
                5, null, 0, true);
        task.addParam("method", "listProductRepliesOfPost");
        task.addParam("product_guid", Constants.productGuid);
        task.addParam("post_id", postId);
        task.addParam("page", String.valueOf(currentPage));
        task.addParam("page_size", "10");
        SOApplication.getInstance().addTask(task);
        showLoading();
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask task) {
        boolean result = false;
        int code = -1;
        String msg = this.getString(R.string.net_connect_wrong);
        if (task.getParam("method").equals("listProductRepliesOfPost")) {
            if (task.response != null) {
                result = true;
                code = task.response.optInt("code");
                if (code == 200) {
                    // Page 1 replaces the whole array and resets page, so a pull-down also
                    // restarts paging; a null or empty result becomes an empty array so getCount
                    // still works.
                    if(task.getParam("page").equals("1")) {
                        replies = task.response.optJSONArray("result");
                        page = 1;
                        if(replies == null || replies.length()==0) {
                            replies = new JSONArray();
                        }
                    }else {
                        JSONArray newreplies=task.response.optJSONArray("result");
                        // A missing result array counts as an empty page.
                        if(newreplies!=null && newreplies.length()!=0) {
                            // Appends into the array the adapter already holds, so the notify at
                            // the end shows the new rows.
                            for (int i = 0; i < newreplies.length(); i++)
                                replies.put(newreplies.optJSONObject(i));
                        }else {
                            page--;
                            StrUtil.showToast(activity, "没有更多了");
                        }
                    }
                } else {
                    msg = task.response.optString("message");
                    result = false;
                }
            } else {
                result = false;
            }
            // A failed later page is stepped back too, so the next pull-up asks for it again.
            if (!result && !task.getParam("page").equals("1")) {
                page--;
            }
        }
        else if(task.getParam("method").equals("commentProductTopic")){
            if(task.response != null) {
                if (task.response.optInt("code") == 200) {
                    // A successful comment reloads page 1 and bumps the local count instead of
                    // inserting the new reply locally.
                    loadReplies(1);
                    replyCount=replyCount+1;
                    refreshCommentCount();
                    dismissProgressDialog();
                    return;
                }else {
                    msg = task.response.optString("message");
                    result = false;
                }
            }else {
                result = false;
            }
        }
        else if(task.getParam("method").equals("likeMakermeetTopic") || task.getParam("method").equals("unlikeTopic")){
            if(task.response != null) {
                if (task.response.optInt("code") == 200) {
                    dismissProgressDialog();
                    return;
                }else {
                    msg = task.response.optString("message");
                    // request failed: undo the optimistic like toggle
                    liked=!liked;
                    refreshLikeView();
                    result=false;
                }
            }else {
                // With no response at all the like is undone the same way as with an error code.
                liked=!liked;
                refreshLikeView();
                result = false;
            }
        }
        else if(task.getParam("method").equals("deleteProductUserComment")) {
            if (task.response != null) {
                if (task.response.optInt("code") == 200) {
                    // A successful delete reloads the first page and lowers the local reply count
                    // by one.
                    loadReplies(1);
                    replyCount = replyCount - 1;
                    refreshCommentCount();
                    dismissProgressDialog();
                    return;
                } else {
                    msg = task.response.optString("message");
                    result = false;
                }
            } else {
                result = false;
            }
        }
        else if(task.getParam("method").equals("listProductPostWithReply")) {
            if (task.response != null) {
                if(task.response.optInt("code")==200) {
                    // A 200 reply with a missing or empty result means the topic no longer exists,
                    // so the screen closes after a toast.
                    result = (task.response.optJSONArray("result") != null)
                            && (task.response.optJSONArray("result").length() > 0);
                    if (!result) {
                        StrUtil.showToast(this, "该话题已被删除");
                        finish();
                        return;
                    }
                    topic = task.response.optJSONArray("result").optJSONObject(0);
                    showTopic();
                    return;
                }
                // A non-200 reply keeps result false, so the shared end shows the server's
                // message; a missing response shows the default network error.
                msg = task.response.optString("message");
            }
        }
        // Adapter updates run on the UI thread, and onRefreshComplete stops the pull indicator so
        // the list can be pulled again.
        if(result) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setReplies(replies);
                    mAdapter.notifyDataSetChanged();
                    mList.onRefreshComplete();
                }
            });
        }else {
            // A failed pull must end too, or the list cannot be pulled again.
            mList.onRefreshComplete();
            StrUtil.showToast(this,msg);
        }
        dismissProgressDialog();
    }

    /**
     * The view fields are filled on the UI thread, but postGuid and postId are set right away,
     * before loadReplies needs post_id and before the adapter draws any row.
     */
    private void showTopic(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String faceUrl = topic.optString("createUserFaceUrl");
                if (faceUrl!=null && faceUrl.indexOf("https://images.example/")==0) {
                    Picasso.with(activity).load(faceUrl).transform(new CircleTransform()).
                            placeholder(R.drawable.default_user_face)
                            .into(userFace);
                } else {
                    Picasso.with(activity).load(R.drawable.default_user_face).into(userFace);
                }
                userName.setText(topic.optString("createUserNickname"));
                topicTitle.setText(topic.optString("title"));
                topicContent.setText(topic.optString("content"));
                Date date = new Date(topic.optLong("createTime"));
                topicDate.setText(DateUtil.formatDate(date));
                // Only the exact value "Y" counts as liked; any other value, including an absent
                // one, shows the unliked icon.
                if(topic.optString("userLikeFlag").equals("Y")){
                    praiseIcon.setImageResource(R.drawable.praise_icon_sel);
                    liked=true;
                }else {
                    liked=false;
                    praiseIcon.setImageResource(R.drawable.praise_small_icon);
                }
                likeCount=topic.optInt("likeCount");
                praiseNum.setText(String.valueOf(likeCount));
                replyCount=topic.optInt("replyCount");
                browseNum.setText(topic.optString("viewCount"));
                commentCount.setText(String.valueOf(replyCount));
                commentNum.setText(String.valueOf(replyCount));
            }
        });
        this.postGuid=topic.optString("guid");
        postId=topic.optString("postId");

        mAdapter.setPostId(postId);
        // Built here because postGuid is first known now; the comment click later refreshes only
        // the user guid.
        commentParams= new String[]{"commentProductTopic", Constants.productGuid, UserMangerHelper.getUserGuid(), postGuid};
        loadReplies(1);
    }
    /**
     * Moves likeCount one step in the direction of liked, so calling it twice with opposite states
     * returns to the start; for example, 3 becomes 4 when liked and goes back to 3 after a revert.
     */
    final void refreshLikeView(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (liked) {
                    praiseIcon.setImageResource(R.drawable.praise_icon_sel);
                    praiseNum.setText(String.valueOf(++likeCount));
                } else {
                    praiseIcon.setImageResource(R.drawable.praise_icon_nor);
                    praiseNum.setText(String.valueOf(--likeCount));
                }
            }
        });
    }
    /**
     * Writes the same local count to both the header counter and the comment bar counter.
     */
    private void refreshCommentCount(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentCount.setText(String.valueOf(replyCount));
                commentNum.setText(String.valueOf(replyCount));
            }
        });

    }
}
