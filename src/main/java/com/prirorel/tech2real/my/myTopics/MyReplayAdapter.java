/*
 * Binds a JSON array of reply objects to list rows showing the parent title, an avatar, the
 * nickname, the reply text and a relative date, and adds a checkbox to each row in delete mode.
 * Context, inflater and items must all be set before the list first asks for rows, because
 * getCount and getView use them directly. Check state is kept in a map keyed by position, not in
 * the recycled views. setSelectedPosition flips one entry and setDeleteMode clears them all;
 * nothing here calls notifyDataSetChanged, so the caller refreshes the list to redraw the boxes.
 */
package com.prirorel.tech2real.my.myTopics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.ui.view.control.CircleTransform;
import com.prirorel.tech2real.util.DateUtil;
import com.squareup.picasso.Picasso;

import java.util.Date;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyReplayAdapter extends BaseAdapter{
    /**
     * When true, getView shows the checkbox on every row; a change takes effect only when rows are
     * bound again.
     */
    boolean deleteMode = false;
    Context context;
    JSONArray items;
    LayoutInflater inflater;
    /**
     * -1 means no position has been passed to setSelectedPosition yet.
     */
    int selectedPosition = -1;
    /** Check state per data position; each tap flips it once. Cleared on entering or leaving delete mode. */
    android.util.SparseBooleanArray checkedPositions = new android.util.SparseBooleanArray();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        checkedPositions.clear();
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Toggles rather than sets: passing position 3 twice gives true and then false.
        // SparseBooleanArray.get returns false for a key it has never seen, so the first call
        // checks the row.
        checkedPositions.put(selectedPosition, !checkedPositions.get(selectedPosition));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tag tag;
        if(convertView == null){
            tag = new Tag();
            // Inflated without a parent, so the root layout params of my_replay_item are not
            // applied.
            convertView = inflater.inflate(R.layout.my_replay_item,null);
            tag.checkBox = (CheckBox) convertView.findViewById(R.id.delete_check);
            tag.parentTitle = (TextView) convertView.findViewById(R.id.parent_title);
            tag.userFace = (ImageView) convertView.findViewById(R.id.user_face);
            tag.userName = (TextView) convertView.findViewById(R.id.user_name);
            tag.content = (TextView) convertView.findViewById(R.id.comment_context);
            tag.date = (TextView) convertView.findViewById(R.id.date);
            tag.divider = convertView.findViewById(R.id.line);
            // The Tag holder caches the child views, so a recycled row skips the findViewById
            // lookups.
            convertView.setTag(tag);
        }else{
            tag = (Tag) convertView.getTag();
        }

        JSONObject item = (JSONObject) getItem(position);
        if(item != null){
            //此条回复的主题
            tag.parentTitle.setText(item.optString("parentTitle"));
            // Every row uses the same avatar from UserMangerHelper, not a field of the item; a
            // null or empty URL falls back to the default drawable without the circle crop.
            String face = UserMangerHelper.getFaceUrl();
            if(face == null || face.length() == 0){
                Picasso.with(context).load(R.drawable.default_user_face)
                        .into(tag.userFace);
            }else{
                Picasso.with(context).load(face)
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.default_user_face)
                        .into(tag.userFace);
            }
            // createTime is read as epoch milliseconds; a missing key gives 0 through optLong,
            // which is the epoch itself.
            Date date = new Date(item.optLong("createTime"));
            //日期
            tag.date.setText(DateUtil.formatSmartTime(date));
            //回复人的昵称
            tag.userName.setText(item.optString("createUserNickname"));
            //回复内容
            tag.content.setText(item.optString("content"));
        }

        // Only the last row hides its divider; the VISIBLE branch is needed to undo a GONE left on
        // a recycled view.
        if(position == getCount()-1){
            tag.divider.setVisibility(View.GONE);
        }else{
            tag.divider.setVisibility(View.VISIBLE);
        }

        if(deleteMode){
            tag.checkBox.setVisibility(View.VISIBLE);
        }else{
            tag.checkBox.setVisibility(View.GONE);
        }

        // The check state belongs to the item's position, not to the recycled view, so re-binds
        // keep it.
        tag.checkBox.setChecked(checkedPositions.get(position));

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id; out-of-range positions map to 0, matching the null
        // that getItem returns for them.
        return (position<0||position>=getCount()) ? 0 : position;
    }

    @Override
    public Object getItem(int position) {
        return (position<0||position>=getCount()) ? null : items.optJSONObject(position);
    }

    @Override
    public int getCount() {
        return items.length();
    }

    /**
     * View holder attached to each inflated row with setTag.
     */
    class Tag{
        CheckBox checkBox;
        TextView parentTitle;
        ImageView userFace;
        TextView userName;
        TextView content;
        TextView date;
        View divider;
    }
}
