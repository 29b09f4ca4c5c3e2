/*
 * Binds a JSONArray of category objects to list rows, showing each object's name and highlighting
 * one chosen row with a theme-colored label and a visible indicator sized to the label's width.
 * setCategories and setInflater must be called before the adapter is used, since getCount and
 * getView read those fields directly.
 */
package com.prirorel.tech2real.ui.view.control;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * -1 matches no position, so no row is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;
	Activity activity;
	JSONArray categories;

	public CategoryAdapter(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return categories.length();
	}

	public void setCategories(JSONArray categories) {
		this.categories = categories;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield null, which getView checks before setting the text.
		if (position >= 0 && position < getCount())
			return categories.optJSONObject(position);
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Tag tag;
		// Recycled rows reuse the Tag stored on the view, so the child views are looked up only
		// once per row.
		if (convertView == null) {
			tag = new Tag();
			convertView = inflater.inflate(R.layout.category_list_item, null);
			tag.text = (TextView) convertView.findViewById(R.id.Category);
			tag.selectedIndicator = convertView.findViewById(R.id.selected);
			convertView.setTag(tag);
		}
		else {
			tag = (Tag) convertView.getTag();
		}
		// Both branches set color and visibility, since a recycled row keeps whatever state a
		// previous position left on it.
		if (position == selectedPosition) {
			tag.text.setTextColor(activity.getResources().getColor(
					R.color.theme_color));

			final ViewGroup.LayoutParams layoutParams = tag.selectedIndicator
					.getLayoutParams();
			// Size the indicator to the text's width once the text is laid out
			ViewTreeObserver v = tag.text.getViewTreeObserver();
			v.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on its first call so later layout passes don't
					// resize the indicator again; it writes into the same params object captured
					// above.
					tag.text.getViewTreeObserver().removeOnGlobalLayoutListener(
							this);
					layoutParams.width = tag.text.getWidth();
					tag.selectedIndicator.setLayoutParams(layoutParams);
				}
			});
			tag.selectedIndicator.setLayoutParams(layoutParams);
			tag.selectedIndicator.setVisibility(View.VISIBLE);
		}
		else {
			tag.text.setTextColor(Color.parseColor("#ff000000"));
			tag.selectedIndicator.setVisibility(View.INVISIBLE);
		}

		JSONObject item = (JSONObject) this.getItem(position);
		if (item != null) {
			tag.text.setText(item.optString("name"));
		}
		return convertView;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	/**
	 * Holds a row's looked-up child views and is stored as that row's tag.
	 */
	class Tag {
		TextView text;
		View selectedIndicator;

	}
}
