/*
 * Lists the product's topic boards and returns the tapped one to the caller as a result. onCreate
 * sets up an adapter over an empty array, then loadBoards queues a request. onRequestResult swaps
 * in the server's "result" array and refreshes the list on the UI thread. A tap puts the board's
 * name and guid in the result intent under "boardName" and "boardGuId" with RESULT_OK and closes
 * the screen; the back button closes without a result.
 */
package com.prirorel.tech2real.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewTopicBoardSelectActivity extends BaseGlideBackActivity {
    JSONArray boards;
    BoardAdapter adapter;
    ListView listView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.topic_new_board_select);
        initViews();
        loadBoards();
    }
    private void initViews() {
        // BoardAdapter reads boards directly, so starting with an empty array lets getCount return
        // 0 before the reply.
        boards = new JSONArray();
        adapter = new BoardAdapter();
        adapter.setBoards(boards);
        adapter.setInflater((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        ((TextView) findViewById(R.id.titleTextView)).setText("板块选择");
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.new_topic_board_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // These keys match what NewTopicActivity reads in onActivityResult. A missing
                // field gives an empty string from optString.
                intent.putExtra("boardName", adapter.getBoardAt(position).optString("name"));
                intent.putExtra("boardGuId", adapter.getBoardAt(position).optString("guid"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
    private void loadBoards() {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this,this,Constants.apiUrl,
                null,5, null, 0L,true);
        task.addParam("method", "listProductBoards");
        task.addParam("product_guid", Constants.productGuid);
        SOApplication.getInstance().addTask(task);
        this.showLoading();
    }
    @Override
    public void onRequestResult(RequestHelper.Pdtask request) {
        String result_tip = this.getString(R.string.net_connect_wrong);
        boolean result = false;
        if(request.response != null){
            int code = request.response.optInt("code");
            if(code == 200){
                result = true;
                // Here the list sits under "result", not "results" as in the project search reply.
                boards = request.response.optJSONArray("result");
                adapter.setBoards(boards);
                // The adapter's array changes at once, but the list is told to redraw only through
                // the UI thread.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }else{
                result_tip = request.response.optString("message");
            }
        }
        // On any failure the list stays as it was. The toast shows the server message, or the
        // network-error text if no response arrived.
        if(!result)
        {
            StrUtil.showToast(this, result_tip);
        }
        this.dismissProgressDialog();
        super.onRequestResult(request);
    }
    /**
     * A small adapter over a JSON array of boards, showing one name per row. Call setBoards and
     * setInflater before the list binds it.
     */
    class BoardAdapter extends BaseAdapter {
        JSONArray boards;
        LayoutInflater inflater;
        @Override
        public Object getItem(int position) {
            return this.getBoardAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, or 0 when the position is out of range.
            if(position >= 0 && position < getCount()) return position;
            else return 0;
        }
        public void setBoards(JSONArray boards) {
            this.boards = boards;
        }

        @Override
        public int getCount() {
            return boards.length();
        }
        public void setInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Tag tag;
            // Each row view is inflated once and its name view cached in a Tag for reuse.
            if(convertView == null)
            {
                tag = new Tag();
                convertView = inflater.inflate(R.layout.topic_new_board_item, null);
                tag.name = (TextView)convertView.findViewById(R.id.board);
                convertView.setTag(tag);
            }
            else
            {
                tag = (Tag)convertView.getTag();
            }
            JSONObject board = this.getBoardAt(position);
            if (board != null) {
                tag.name.setText(board.optString("name"));
            }
            return convertView;
        }
        /**
         * A bounds-checked lookup used by getItem, getView and the click handler. Out-of-range
         * positions and non-object entries give null.
         */
        public JSONObject getBoardAt(int position) {
            if(position >= 0 && position < getCount()) return boards.optJSONObject(position);
            else return null;
        }
        class Tag {
            TextView name;
        }
    }
}
