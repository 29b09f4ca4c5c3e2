/*
 * Shows each JSON object of a JSONArray as one list row with a picture, a title, a short brief and
 * a relative time. The inflater, data and context must all be set before the list asks for rows,
 * since getCount reads data.length() and getView inflates with the stored inflater. Rows are
 * recycled through a Tag holder kept on each row view, so the view lookups happen once per row
 * view and not once per bind.
 */
package com.prirorel.tech2real.information;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.util.DateUtil;
import com.prirorel.tech2real.util.ViewUtil;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyListViewForInformationAdapter extends BaseAdapter {
    LayoutInflater inflater;
    JSONArray data;
    Context context;

    public void setData(JSONArray data) {
        this.data = data;
    }

    public void setInflater(LayoutInflater inflater){this.inflater=inflater;}

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Holder for one row's child views, stored with setTag and fetched again when a recycled view
     * is bound.
     */
    class Tag {
        ImageView image;
        TextView title;
        TextView time;
        TextView brief;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Tag tag;
        if (view==null){
            tag=new Tag();
            // Only a fresh row is inflated; a recycled view keeps its Tag, so every field below
            // must be set again on each bind or it would show the previous item's values.
            view=inflater.inflate(R.layout.info_and_product_tem,null);
            tag.image= (ImageView) view.findViewById(R.id.info_image);
            tag.title= (TextView) view.findViewById(R.id.info_title);
            tag.brief= (TextView) view.findViewById(R.id.info_brief);
            tag.time= (TextView) view.findViewById(R.id.info_time);
            view.setTag(tag);
        }
        else
            tag=(Tag)view.getTag();

        JSONObject itemData= (JSONObject) getItem(position);
        if(itemData!=null){
            String imageUrl=itemData.optString("pictureUrl");
            // A picture is loaded only when its URL starts with the expected media host prefix;
            // any other URL, or a missing one, shows the default poster.
            if(imageUrl!=null&&imageUrl.indexOf("https://media-cdn.example/")==0)
                Picasso.with(context).load(imageUrl)
                .placeholder(R.drawable.default_poster).into(tag.image);
            else
                Picasso.with(context).load(R.drawable.default_poster).into(tag.image);
            // optString returns an empty string for a missing key, so the title falls back to
            // "name" when "listTitle" is absent or empty.
            if (itemData.optString("listTitle").equals(""))
                tag.title.setText(itemData.optString("name"));
            else
                tag.title.setText(itemData.optString("listTitle"));
            String brief = itemData.optString("brief");
            // number of characters of the brief that fit into the view
            int truncateIndex = ViewUtil.getFitLength(tag.brief, brief, 120);
            // Example: a 100-character brief with a fit index of 40 is shown as its first 40
            // characters plus an ellipsis; a brief that fits is shown whole.
            if (truncateIndex < brief.length()) {
                brief = brief.substring(0, truncateIndex) + "…";
            }
            tag.brief.setText(brief);
            tag.time.setText(DateUtil.formatRelativeTimeString(itemData.optString("createdTime")));
        }


        return view;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give id 0 instead of failing.
        if(position>=0&&position<getCount())
            return position;
        return 0;
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range indices give null, which getView checks before binding.
        if(i>=0&&i<getCount())
            return data.optJSONObject(i);
        return null;
    }



    @Override
    public int getCount() {
        return data.length();
    }

}
