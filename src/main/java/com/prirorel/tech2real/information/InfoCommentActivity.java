/*
 * Shows the comments on one article, whose id comes from the launching intent under "id", in a
 * pull-to-refresh list. Pulling down reloads page 1 and pulling up appends the next page. Every
 * load goes through loadComments, which queues a request task and shows the loading indicator. The
 * answer comes back in onRequestResult, which uses the task's "method" parameter to tell list
 * loads apart from comment-posting and deletion results. The comments array is both the adapter's
 * data and the source of the count label, so any replacement or append has to be followed by
 * refreshComments.
 */
package com.prirorel.tech2real.information;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import org.json.JSONObject;

public class InfoCommentActivity extends BaseGlideBackActivity {

    // data list
    JSONArray comments;

    private String articleId;

    PullToRefreshListView refreshList;

    InfoCommentAdapter commentAdapter;

    PopCommentDialog commentDialog;

    private LayoutInflater inflater;

    /**
     * Last page asked for. It moves up by one on each pull-up and is reset to 1 when a page 1 load
     * succeeds.
     */
    int currentPage = 1;

    TextView commentCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_comment);
        currentPage = 1;
        initViews();
        // initViews has to run first, because this load needs articleId and its result needs the
        // comments array and the adapter.
        loadComments(1);
    }

    /**
     * initialize views
     */
    private void initViews() {
        // back button
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // comment list
        comments = new JSONArray();
        commentAdapter = new InfoCommentAdapter();
        refreshList = (PullToRefreshListView) findViewById(R.id.mList);
        // BOTH turns on pull-down (reload from page 1) and pull-up (next page).
        // getLoadingLayoutProxy(false, true) selects the bottom end, so the labels below change
        // only the pull-up side.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        refreshList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        refreshList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            /**
             * refresh comments
             * @param refreshView
             */
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                loadComments(1);
            }

            /**
             * load more comments
             * @param refreshView
             */
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Pre-increment asks for the next page. An empty or failed result rolls currentPage
                // back, so pulling again retries the same page.
                loadComments(++currentPage);
            }
        });

        // set list view and empty view
        ListView listView = refreshList.getRefreshableView();
        LinearLayout mPlaceHold = (LinearLayout) findViewById(R.id.list_empty);
        TextView mPlaceHoldText = (TextView) findViewById((R.id.list_empty_text));
        mPlaceHoldText.setText("还没有回复，快来抢沙发啊");
        // Shown in place of the list whenever the adapter reports zero comments.
        listView.setEmptyView(mPlaceHold);
        listView.setAdapter(commentAdapter);

        // inflater and comment dialog
        inflater = (LayoutInflater) getSystemService(
                (Context.LAYOUT_INFLATER_SERVICE));

        // Read here because loadComments sends this id with every request.
        articleId = getIntent().getStringExtra("id");
        String[] keys = {"product_guid", "user_guid", "article_id", "comment"};
        String[] values = {"commentArticle", Constants.productGuid, UserMangerHelper.getUserGuid(), articleId};
        commentDialog = new PopCommentDialog(this);
        commentDialog.setParams(keys, values);

        LinearLayout commentFrame = (LinearLayout) findViewById(R.id.comment_frame);
        commentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users get the login prompt instead of the dialog.
                if (UserMangerHelper.isLoggedIn()) {
                    // The user may have logged in since the screen opened.
                    values[2] = UserMangerHelper.getUserGuid();
                    commentDialog.show();
                } else {
                    activity.showLoginPrompt();
                }
            }
        });

        TextView commentHint = (TextView) findViewById(R.id.comment_hint);
        commentHint.setHint(R.string.reply_hint);

        commentCount = (TextView) findViewById(R.id.comment_count);
    }

    /**
     * 加载评论
     */
    private void loadComments(int page) {
        // 生成Pdtask
        RequestHelper.Pdtask mPdtask = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
                5, null, 0, true);
        mPdtask.addParam("method", "listArticleComments");
        mPdtask.addParam("product_guid", Constants.productGuid);
        mPdtask.addParam("user_guid", UserMangerHelper.getUserGuid());
        mPdtask.addParam("article_id", articleId);
        mPdtask.addParam("page", String.valueOf(page));
        SOApplication.getInstance().addTask(mPdtask);
        showLoading();
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask mPdtask) {
        // Default message for any result that cannot be used. A page 1 response with a non-200
        // code replaces it with the server's own message.
        String errorContent = getString(R.string.net_connect_wrong);

        boolean needRefresh = false;

        // 找到对应的标识
        if (mPdtask.getParam("method").equals("listArticleComments")) {
            // The page parameter is compared as a string, so "1" marks a reload that replaces the
            // list and any other value appends.
            if (mPdtask.getParam("page").equals("1")) {
                if (mPdtask.response != null) {
                    JSONArray newComments = mPdtask.response.optJSONArray("result");
                    // A page 1 load is accepted only when it has both a result array and code 200.
                    // An empty array is accepted and leaves the empty view showing.
                    if (newComments != null && mPdtask.response.optInt("code") == 200) {
                        comments = mPdtask.response.optJSONArray("result");
                        currentPage = 1;
                        needRefresh = true;
                    } else {
                        errorContent = mPdtask.response.optString("message");
                    }
                }
            } else {
                if (mPdtask.response != null) {
                    JSONArray newComments = mPdtask.response.optJSONArray("result");
                    // Later pages check only the result array, not the code. A non-empty array is
                    // appended, and an empty one means the end has been reached.
                    if (newComments != null && newComments.length() != 0) {
                        for (int i = 0; i < newComments.length(); i ++) {
                            comments.put(newComments.optJSONObject(i));
                        }
                        needRefresh = true;
                    } else if (newComments != null && newComments.length() == 0) {
                        StrUtil.showToast(activity, "没有更多了");
                        // Example: a pull-up asks for page 3 and it comes back empty, so
                        // currentPage returns to 2 and the next pull-up asks for 3 again.
                        // needRefresh stays true, so the list is redrawn without the error toast.
                        currentPage --;
                        needRefresh = true;
                    } else {
                        // A missing result array or no response counts as a failure, and the toast
                        // below shows the default network message.
                        currentPage --;
                    }
                } else {
                    currentPage --;
                }
            }
        } else {
            if (mPdtask.getParam("method").equals("commentArticle")) {
                if (mPdtask.response != null && mPdtask.response.optInt("code") == 200) {
                    // A successful post or deletion reloads from page 1 so the change and the new
                    // count show, then returns early with no toast. A failed one falls through to
                    // the error toast.
                    loadComments(1);
                    dismissProgressDialog();
                    return;
                }
            } else if (mPdtask.getParam("method").equals("deleteUserComment")) {
                if (mPdtask.response != null && mPdtask.response.optInt("code") == 200) {
                    loadComments(1);
                    dismissProgressDialog();
                    return;
                }
            }
        }

        // needRefresh decides between redrawing the list and count, or only stopping the pull
        // animation and showing errorContent.
        if (needRefresh) {
            refreshComments();
        } else {
            refreshList.onRefreshComplete();
            StrUtil.showToast(this, errorContent);
        }
        dismissProgressDialog();
    }

    /**
     * refresh the comment list
     */
    private void refreshComments() {
        // Adapter and label updates are posted to the UI thread because this runs from the request
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList.onRefreshComplete();
                commentAdapter.notifyDataSetChanged();
                // The count label shows how many comments are loaded so far, not a total from the
                // server.
                commentCount.setText(String.valueOf(comments.length()));
            }
        });
    }

    /**
     * adapter
     */
    class InfoCommentAdapter extends BaseAdapter {

        public int getCount() {
            return comments.length();
        }

        public Object getItem(int position) {
            // Returns the JSONObject at position, or null when the position is outside 0 to
            // count-1.
            return position >= 0 && position < getCount() ? comments.optJSONObject(position) : null;
        }

        public long getItemId(int position) {
            return position >= 0 && position < getCount() ? position : 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Tag viewTag;

            // Row views are reused. A row is inflated and its child views stored in a Tag only
            // when convertView is null; otherwise the stored Tag is read back.
            if (convertView == null) {
                viewTag = new Tag();
                convertView = inflater.inflate(R.layout.comment_item, null);
                viewTag.avatar = (ImageView) convertView.findViewById(R.id.user_face);
                viewTag.userName = (TextView) convertView.findViewById(R.id.user_name);
                viewTag.content = (TextView) convertView.findViewById(R.id.comment_context);
                viewTag.date = (TextView) convertView.findViewById(R.id.date);
                viewTag.divider = convertView.findViewById(R.id.line);
                convertView.setTag(viewTag);
            } else {
                viewTag = (Tag) convertView.getTag();
            }

            JSONObject comment = (JSONObject) getItem(position);
            // Only avatar URLs that start with the fixed media host prefix are loaded, cropped
            // round by CircleTransform. Any other value shows the default face.
            if (comment.optString("faceUrl") != null &&
                    comment.optString("faceUrl").indexOf("https://media-cdn.example/") == 0) {
                Picasso.with(activity)
                        .load(comment.optString("faceUrl"))
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.default_user_face)
                        .into(viewTag.avatar);
            } else {
                Picasso.with(activity)
                        .load(R.drawable.default_user_face)
                        .into(viewTag.avatar);
            }
            viewTag.userName.setText(comment.optString("userNickname"));
            viewTag.content.setText(comment.optString("comment"));
            // createDate is read as milliseconds since the epoch, and a missing value gives 0.
            Date date = new Date(comment.optLong("createDate"));
            viewTag.date.setText(DateUtil.formatSmartTime(date));
            // Stores the comment id on the row's Tag next to its views.
            viewTag.commentId = comment.optString("id");
            return convertView;
        }

        class Tag {
            ImageView avatar;
            TextView userName, content, date;
            View divider;
            String commentId;
        }
    }
}
