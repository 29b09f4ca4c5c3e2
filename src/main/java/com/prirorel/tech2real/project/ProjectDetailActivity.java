/*
 * Fills a detail screen from the JSON string passed in the "projectJson" extra. onCreate parses it
 * once and hands the object to bindProject. bindProject reads every field with opt* calls, so
 * missing fields show as "" or 0 rather than throwing. The status text comes from DateUtil, and
 * the city text goes through StrUtil.toDisplayText.
 */
package com.prirorel.tech2real.project;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.util.DateUtil;
import com.prirorel.tech2real.util.StrUtil;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one project taken from the "projectJson" extra; no server call.
 */
public class ProjectDetailActivity extends BaseGlideBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_detail);
        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText("活动详情");
        JSONObject project;
        try {
            project = new JSONObject(getIntent().getStringExtra("projectJson"));
        } catch (JSONException e) {
            e.printStackTrace();
            // If the extra cannot be parsed, an empty object is used, so the screen still opens
            // with blank texts and the default poster.
            project = new JSONObject();
        }
        bindProject(project);
    }

    /**
     * Reads each field straight from the JSON and writes it into its view. Nothing is cached, and
     * the views are looked up on each call.
     */
    private void bindProject(JSONObject project) {
        // Same image rule as ListViewForProjectAdapter.
        ImageView imageView = (ImageView) findViewById(R.id.project_image);
        // indexOf(...) == 0 is a prefix test. listPictureUrl is used first, then posterUrl, and
        // the default poster is shown when neither starts with the expected prefix. That includes
        // the case where both are "".
        if (project.optString("listPictureUrl").indexOf("https://cdn.example/") == 0) {
            Picasso.with(this).load(project.optString("listPictureUrl"))
                    .placeholder(R.drawable.default_poster).into(imageView);
        } else if (project.optString("posterUrl").indexOf("https://cdn.example/") == 0) {
            Picasso.with(this).load(project.optString("posterUrl"))
                    .placeholder(R.drawable.default_poster).into(imageView);
        } else {
            Picasso.with(this).load(R.drawable.default_poster).into(imageView);
        }

        ((TextView) findViewById(R.id.project_title)).setText(project.optString("name"));
        ((TextView) findViewById(R.id.project_time)).setText(
                project.optString("startDate") + " 至 " + project.optString("endDate"));
        ((TextView) findViewById(R.id.status)).setText(DateUtil.getActivityStatus(project.optString("startDate"),
                project.optString("endDate"),
                project.optInt("totalCount"),
                project.optInt("joinCount")));
        ((TextView) findViewById(R.id.project_city)).setText(StrUtil.toDisplayText(project.optString("city")));
        ((TextView) findViewById(R.id.project_address)).setText(project.optString("address"));
        // A total of 0 or less means no limit.
        int totalCount = project.optInt("totalCount");
        ((TextView) findViewById(R.id.project_count)).setText(project.optInt("joinCount") + " / "
                + (totalCount > 0 ? String.valueOf(totalCount) : "不限"));
        // The full content is preferred. The shorter brief is shown only when content is missing
        // or "".
        String content = project.optString("content");
        ((TextView) findViewById(R.id.project_brief)).setText(content.isEmpty() ? project.optString("brief") : content);
    }
}
