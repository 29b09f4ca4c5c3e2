/*
 * Shows the details of one organization from the JSON text passed in the orgJson extra. initViews
 * finds every field view before bindOrganization fills them, and that order must hold. If the
 * extra is empty or fails to parse, the views keep their layout defaults.
 */
package com.prirorel.tech2real.discovery.organization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationDetailActivity extends BaseGlideBackActivity {

    private ImageView orgImage;
    private TextView orgName,orgType,orgField,orgCredit,orgTel,orgFax,orgMail,orgBrief;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_org_detail);
        initViews();
    }

    private void initViews() {

        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText("机构详情");

        orgImage = (ImageView)findViewById(R.id.org_image);
        orgName = (TextView)findViewById(R.id.org_name);
        orgType = (TextView)findViewById(R.id.org_type);
        orgField = (TextView)findViewById(R.id.org_field);
        orgCredit = (TextView)findViewById(R.id.org_credit);
        orgTel = (TextView)findViewById(R.id.org_tel);
        orgFax = (TextView)findViewById(R.id.org_fax);
        orgMail = (TextView)findViewById(R.id.org_mail);
        orgBrief = (TextView)findViewById(R.id.org_brief);
        bindOrganization();
    }
    private void bindOrganization(){
        JSONObject org = null;
        Intent intent = getIntent();
        // An empty extra skips parsing, and a parse error is printed and also leaves org null.
        if(!intent.getStringExtra("orgJson").equals("")){
            try {
                org = new JSONObject(intent.getStringExtra("orgJson"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(org!=null){
            String orgImageUrl = org.optString("institutionUrl");
            // Only URLs starting with imageBaseUrl are fetched, with the default poster as
            // placeholder. Any other value shows the default poster directly.
            if (orgImageUrl != null && orgImageUrl.indexOf(Constants.imageBaseUrl)==0) {
                Picasso.with(this).load(orgImageUrl).placeholder(R.drawable.default_poster).into(orgImage);
            } else {
                Picasso.with(this).load(R.drawable.default_poster).into(orgImage);
            }
            orgName.setText(org.optString("name"));
            orgType.setText(org.optString("typeName"));
            // The text null, which optString returns for a JSON null, is blanked rather than
            // displayed.
            if(org.optString("fieldName").equals("null")){
                orgField.setText("");
            }else {
                orgField.setText(org.optString("fieldName"));
            }
            // The credit row is hidden on this screen whatever the data holds.
            orgCredit.setVisibility(View.GONE);
            // Absent keys show as empty text, because optString returns an empty string for them.
            orgTel.setText(org.optString("telephone"));
            orgFax.setText(org.optString("fax"));
            orgMail.setText(org.optString("institutionMail"));
            orgBrief.setText(org.optString("brief"));
        }
    }
}
