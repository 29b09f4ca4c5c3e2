/*
 * Binds a JSON array of topics to list rows. Each row shows the author avatar, nickname, title,
 * relative time, and view and reply counts, plus an optional delete checkbox. Call setData and
 * setInflater before the list asks for a count or a view, because getCount and getView use them
 * directly. Edit mode and the checked positions are shared state. setEditMode shows or hides every
 * checkbox and clears the checks, setSelectedPosition toggles one position, and getView shows the
 * result on the next bind.
 */
package com.prirorel.tech2real.topic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.ui.view.control.CircleTransform;
import com.prirorel.tech2real.util.DateUtil;
import com.squareup.picasso.Picasso;

import java.util.Date;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyListViewForTopicAdapter extends BaseAdapter{
    LayoutInflater inflater;
    JSONArray data;
    Context context;
    /**
     * This is read on each bind. setEditMode does not notify the list, so callers must refresh it
     * for visible rows to change.
     */
    boolean editMode = false;
    int selectedPosition = -1;
    /** Check state per data position; each tap flips it once. Cleared on entering or leaving edit mode. */
    android.util.SparseBooleanArray checkedPositions = new android.util.SparseBooleanArray();
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        checkedPositions.clear();
    }
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Tag tag;
        // Rows are recycled. A new view is inflated once and its child views are cached in a Tag;
        // a reused view gets its Tag back, so findViewById runs only on inflation.
        if(view == null)
        {
            tag = new Tag();
            view = inflater.inflate(R.layout.topic_list_item, null);
            tag.checkBox = (CheckBox)view.findViewById(R.id.delete_check);
            tag.userFace = (ImageView)view.findViewById(R.id.topic_user_face);
            tag.userName = (TextView)view.findViewById(R.id.topic_user_name);
            tag.title = (TextView)view.findViewById(R.id.topic_title);
            tag.time = (TextView)view.findViewById(R.id.topic_time);
            tag.browseNum = (TextView)view.findViewById(R.id.topic_browse_num);
            tag.commentNum = (TextView)view.findViewById(R.id.topic_comment_num);
            tag.bottomLine = view.findViewById(R.id.bottom_line);
            view.setTag(tag);
        }
        else
        {
            tag = (Tag)view.getTag();
        }
        JSONObject topic = (JSONObject)this.getItem(position);
        // getItem gives null for out-of-range positions or non-object entries. In that case a
        // recycled row keeps the texts it last showed.
        if (topic != null) {
            String url = topic.optString("createUserFaceUrl");
            // Only avatar URLs that start with the fixed image-host prefix are loaded and cropped
            // to a circle. Anything else, including the empty string optString returns for a
            // missing key, shows the default face.
            if (url != null && url.indexOf("https://images.example/") == 0) {
                Picasso.with(context).load(url).transform(new CircleTransform())
                        .placeholder(R.drawable.default_user_face).into(tag.userFace);
            }
            else {
                Picasso.with(context).load(R.drawable.default_user_face).into(tag.userFace);
            }
            tag.userName.setText(topic.optString("createUserNickname"));
            tag.title.setText(topic.optString("title"));
            // createTime is read as epoch milliseconds. A missing key gives 0, which is the start
            // of the epoch.
            long longTime = topic.optLong("createTime");
            Date date = new Date(longTime);
            String time = DateUtil.formatSmartTime(date);
            tag.time.setText(time);
            tag.browseNum.setText(topic.optString("viewCount"));
            tag.commentNum.setText(topic.optString("replyCount"));
        }
        // The divider is hidden only on the last row. The else branch is needed because a recycled
        // view may have been the last row before.
        if (position == getCount() - 1) {
            tag.bottomLine.setVisibility(View.GONE);
        }
        else {
            tag.bottomLine.setVisibility(View.VISIBLE);
        }
        if (editMode) {
            tag.checkBox.setVisibility(View.VISIBLE);
        }
        else {
            tag.checkBox.setVisibility(View.GONE);
        }
        // The check state belongs to the item's position, not to the recycled view, so re-binds
        // keep it.
        tag.checkBox.setChecked(checkedPositions.get(position));

        return view;
    }
    @Override
    public long getItemId(int position) {
        // Item ids are simply positions, and out-of-range positions map to 0.
        if(position >= 0 && position < getCount())
        {
            return position;
        }
        else
        {
            return 0;
        }
    }
    public void setData(JSONArray data) {
        this.data = data;
    }
    @Override
    public Object getItem(int position) {
        if(position >= 0 && position < getCount())
        {
            return this.data.optJSONObject(position);
        }
        else
        {
            return null;
        }
    }

    @Override
    public int getCount() {
        return data.length();
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }
    /**
     * Each call flips that position's check, so tapping the same row twice unchecks it. The
     * checkbox shows the change only after the list re-binds.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        checkedPositions.put(position, !checkedPositions.get(position));
    }
    public void setContext(Context context) {
        this.context = context;
    }
    class Tag {
        CheckBox checkBox;
        ImageView userFace;
        TextView userName;
        TextView title;
        TextView time;
        TextView browseNum;
        TextView commentNum;
        View bottomLine;
    }
}
