/*
 * Fills a detail screen from one article passed as JSON in the Intent. Every field is read with
 * optString, so a missing key shows as empty text rather than failing. The title falls back to
 * "name" and the image falls back to the default poster. The comment button passes the article's
 * "id" on to InfoCommentActivity.
 */
package com.prirorel.tech2real.information;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one article, passed whole as JSON in the "infoJson" extra. The comment button opens the
 * article's comments.
 */
public class InformationDetailActivity extends BaseGlideBackActivity {

    JSONObject info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_detail);
        try {
            // If the JSON can't be parsed, info becomes an empty object, so every field below is
            // shown empty.
            info = new JSONObject(getIntent().getStringExtra("infoJson"));
        } catch (JSONException e) {
            info = new JSONObject();
        }
        initViews();
    }

    private void initViews() {
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText("资讯详情");

        TextView title = (TextView) findViewById(R.id.info_detail_title);
        // Same title rule as the list: "name" when "listTitle" is missing or empty.
        if (info.optString("listTitle").equals("")) {
            title.setText(info.optString("name"));
        } else {
            title.setText(info.optString("listTitle"));
        }
        ((TextView) findViewById(R.id.info_detail_time)).setText(info.optString("createdTime"));
        ImageView image = (ImageView) findViewById(R.id.info_detail_image);
        // Same prefix rule as MyListViewForInformationAdapter.
        String imageUrl = info.optString("pictureUrl");
        // Only a URL that starts with the expected media prefix is loaded, with the default poster
        // as its placeholder. Any other value shows the default poster alone.
        if (imageUrl.indexOf("https://media-cdn.example/") == 0) {
            Picasso.with(activity).load(imageUrl).placeholder(R.drawable.default_poster).into(image);
        } else {
            Picasso.with(activity).load(R.drawable.default_poster).into(image);
        }
        ((TextView) findViewById(R.id.info_detail_brief)).setText(info.optString("brief"));
        ((TextView) findViewById(R.id.info_detail_content)).setText(Html.fromHtml(info.optString("content")));

        findViewById(R.id.info_detail_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Sent as a string even when the JSON holds a number, because optString converts
                // it.
                intent.putExtra("id", info.optString("id"));
                intent.setClass(activity, InfoCommentActivity.class);
                startActivity(intent);
            }
        });
    }
}
