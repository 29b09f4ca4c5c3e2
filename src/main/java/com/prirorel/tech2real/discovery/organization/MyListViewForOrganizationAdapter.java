/*
 * Adapts a JSON array of organizations to list rows that show a picture, name, type and field.
 * setInflater, setActivity and setItems must all be called before the list asks for rows. The
 * inflater builds new rows, the activity is the Picasso context, and the items back getCount and
 * getItem.
 */
package com.prirorel.tech2real.discovery.organization;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.config.Constants;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyListViewForOrganizationAdapter extends BaseAdapter {
    JSONArray items;
    LayoutInflater inflater;
    Activity activity;

    public MyListViewForOrganizationAdapter() {
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }



    @Override
    public View getView(int i, View view, ViewGroup parent) {
        Tag tag;
        // A new row looks up its child views once and stores them in a holder in the view's tag. A
        // recycled row reuses that holder.
        if (view == null) {
            tag = new Tag();
            view = inflater.inflate(R.layout.discovery_org_item, null);
            tag.image = (ImageView) view.findViewById(R.id.org_image);
            tag.name = (TextView) view.findViewById(R.id.org_name);
            tag.type = (TextView) view.findViewById(R.id.org_type);
            tag.field = (TextView) view.findViewById(R.id.org_field);
            tag.credit = (TextView) view.findViewById(R.id.org_credit);
            view.setTag(tag);
        } else {
            tag = (Tag) view.getTag();
        }

        JSONObject org = (JSONObject) getItem(i);
        String orgImageUrl = org.optString("institutionUrl");
        // Only URLs starting with imageBaseUrl are fetched, and anything else shows the default
        // poster.
        if (orgImageUrl != null && orgImageUrl.indexOf(Constants.imageBaseUrl)==0) {
            Picasso.with(activity).load(orgImageUrl).placeholder(R.drawable.default_poster).into(tag.image);
        } else {
            Picasso.with(activity).load(R.drawable.default_poster).into(tag.image);
        }

        tag.name.setText(org.optString("name"));
        tag.type.setText(org.optString("typeName"));
        // The literal text null, which optString gives for a JSON null value, is shown as an empty
        // field.
        if(org.optString("fieldName").equals("null")){
            tag.field.setText("");
        }else {
            tag.field.setText(org.optString("fieldName"));
        }

        return view;
    }

    @Override
    public long getItemId(int i) {
        // Out-of-range positions map to id 0.
        return i>=0 && i<getCount() ? i : 0;
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions give null instead of throwing.
        return i>=0 && i<getCount() ? items.optJSONObject(i) : null;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    class Tag {
        ImageView image;
        TextView name;
        TextView type;
        TextView field;
        TextView credit;
    }
}
