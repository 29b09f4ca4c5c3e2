/*
 * Binds a JSONArray of project objects to list rows. Each row shows a picture, the name, a
 * relative start time, a status label with its own colour, and the city. Rows are recycled through
 * a Tag holder that caches the child views. setData, setInflater and setContext must all be called
 * before the list asks for rows: getCount reads data, and getView uses both inflater and context.
 * getItem returns null for positions out of range, and getView then returns the row without
 * rebinding it.
 */
package com.prirorel.tech2real.project;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirorel.tech2real.util.DateUtil;
import com.prirorel.tech2real.util.StrUtil;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewForProjectAdapter extends BaseAdapter {
    JSONArray data;
    LayoutInflater inflater;
    Context context;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tag tag = null;
        final JSONObject obj;
        // A new row is inflated once and its child views are stored in a Tag. Recycled rows reuse
        // that Tag, so findViewById runs only when a row is first inflated.
        if (convertView == null) {
            tag = new Tag();
            convertView = this.inflater.inflate(R.layout.project_item,
                    null);

            tag.itemLayout = (RelativeLayout) convertView
                    .findViewById(R.id.project_item);

            tag.projectImage = (ImageView) convertView
                    .findViewById(R.id.project_image);

            tag.titleView = (TextView) convertView.findViewById(R.id.project_title);

            tag.createDateView = (TextView) convertView.findViewById(R.id.project_create_date);

            tag.statusView = (TextView) convertView.findViewById(R.id.status);

            tag.addressView = (TextView) convertView.findViewById(R.id.project_address);

            convertView.setTag(tag);
        } else {
            tag = (Tag) convertView.getTag();
        }

        obj = (JSONObject) getItem(position);
        if (obj != null) {
            // Only images hosted on the CDN are loaded, otherwise the default poster
            String listPUrl = obj.optString("listPictureUrl");
            if(listPUrl.indexOf("https://cdn.example/") == 0) {
                Picasso.with(context).load(obj.optString("listPictureUrl"))
                        .placeholder(R.drawable.default_poster).into(tag.projectImage);
            } else {
                String posterUrl = obj.optString("posterUrl");
                if(posterUrl.indexOf("https://cdn.example/") == 0) {
                    Picasso.with(context).load(obj.optString("posterUrl"))
                            .placeholder(R.drawable.default_poster).into(tag.projectImage);
                } else {
                    Picasso.with(context).load(R.drawable.default_poster).into(tag.projectImage);
                }
            }

            tag.titleView.setText(obj.optString("name"));

            // The same startDate drives both this relative time and the status computed next.
            tag.createDateView.setText(DateUtil.formatRelativeTimeString(obj.optString("startDate")));

            // DateUtil derives the label from the two dates plus the capacity and joined counts,
            // and the label it returns also picks the text colour below.
            String status = DateUtil.getActivityStatus(obj.optString("startDate"),
                    obj.optString("endDate"),
                    obj.optInt("totalCount"),
                    obj.optInt("joinCount"));
            tag.statusView.setText(status);
            // Two specific labels get their own colours and every other label uses the theme
            // colour. The colour is set on every bind, so a recycled row never keeps the previous
            // row's colour.
            switch (status) {
                case "活动结束":
                    tag.statusView.setTextColor(context.getResources().getColor(R.color.minor_text));
                    break;
                case "报名中":
                    tag.statusView.setTextColor(context.getResources().getColor(R.color.project_can_join));
                    break;
                default:
                    tag.statusView.setTextColor(context.getResources().getColor(R.color.theme_color));
                    break;
            }

            tag.addressView.setText(StrUtil.toDisplayText(obj.optString("city")));
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, and positions out of range give 0.
        if (position < 0 || position >= getCount()) return 0;
        return position;
    }

    @Override
    public Object getItem(int position) {
        JSONObject obj = null;

        // optJSONObject returns null if the entry at that index is not a JSON object, so callers
        // must handle null even for positions in range.
        if (!(position < 0 || position >= getCount())) {
            obj = data.optJSONObject(position);
        }

        return obj;
    }

    @Override
    public int getCount() {
        // data must already have been set to a non-null array.
        return data.length();
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Holds the child views of one row so that recycled rows skip the view lookups.
     */
    class Tag {
        RelativeLayout itemLayout;
        ImageView projectImage;
        TextView titleView;
        TextView createDateView;
        TextView statusView;
        TextView addressView;
    }
}
