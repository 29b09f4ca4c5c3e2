/*
 * Shows a list of organization types, each as a picture, and opens OrganizationActivity for the
 * tapped type. When the activity is created, the list is first filled from a cached JSON file, and
 * then a listInstitutionTypes request is queued. A result that carries a result array replaces the
 * list data, overwrites the cache file and refreshes the adapter on the UI thread. The root view
 * is inflated once and reused when the view is created again.
 */
package com.prirorel.tech2real.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.discovery.organization.OrganizationActivity;
import com.prirorel.tech2real.ui.activity.base.BaseFragment;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.util.CacheUtil;
import com.squareup.picasso.Picasso;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment extends BaseFragment{

    @InjectView(R.id.org_type_list)
    ListView orgTypeList;
    Adapter adapter;
    JSONArray orgTypes;
    private View rootView;
    private CacheUtil cacheUtil = new CacheUtil();
    private String cacheKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. If it is still attached to an
        // earlier parent it must be detached first, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.discovery, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the request, because it sets cacheKey and adapter, and the result
        // handler uses both.
        loadOrgTypes();
        requestOrgTypes();
    }

    void loadOrgTypes() {
        // The same path is read here and written in onRequestResult, so a later launch starts from
        // the last list received.
        cacheKey = cacheUtil.getCachePath(getActivity()) + "org_type";
        orgTypes = cacheUtil.readJsonArray(cacheKey);
        orgTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),OrganizationActivity.class);
                // The tapped type's guid travels under the typeGUId extra, which
                // OrganizationActivity reads to filter its request.
                intent.putExtra("typeGUId",adapter.getOrgType(i).optString("guid"));
                getActivity().startActivity(intent);
            }
        });
        adapter = new Adapter();
        adapter.setOrgTypes(orgTypes);
        orgTypeList.setAdapter(adapter);
    }

    public void requestOrgTypes() {
        RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null,
                5, null, 0, true);
        task.addParam("method", "listInstitutionTypes");
        task.addParam("product_guid", Constants.productGuid);
        SOApplication.getInstance().addTask(task);
    }


    @Override
    public void onRequestResult(RequestHelper.Pdtask task) {
        boolean isUIChange = false;
        if (task.getParam("method").equals("listInstitutionTypes")) {
            // A missing response or result array leaves the current list and the cache untouched.
            if (task.response != null && task.response.optJSONArray("result") != null) {
                this.orgTypes = task.response.optJSONArray("result");
                isUIChange = true;
                cacheUtil.writeFile(this.orgTypes.toString().getBytes(), this.cacheKey, false);
            }
        }

        if (isUIChange) {
            updateOrgTypeList();
        }
        super.onRequestResult(task);
    }

    void updateOrgTypeList() {
        // The adapter change and notifyDataSetChanged touch the list view, so they are posted to
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setOrgTypes(orgTypes);
                adapter.notifyDataSetChanged();
            }
        });
    }

    class Adapter extends BaseAdapter {
        LayoutInflater inflater = LayoutInflater.from(context);
        private JSONArray orgTypes;
        @Override
        public Object getItem(int i) {
            return getOrgType(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions outside the list map to id 0 rather than failing.
            return i >=0 && i < getCount() ? i : 0;
        }

        @Override
        public int getCount() {
            return orgTypes.length();
        }

        public JSONObject getOrgType(int index) {
            // Out-of-range indexes give null, and getView then loads no picture for that row.
            return index >=0 && index < getCount() ? orgTypes.optJSONObject(index) : null;
        }

        public void setOrgTypes(JSONArray orgTypes) {
            this.orgTypes = orgTypes;
        }

        @Override
        public View getView(final int position,  View view, ViewGroup parent) {
            final Tag tag;
            if (view == null) {
                tag = new Tag();
                view = inflater.inflate(R.layout.discovery_org_type_item, null);
                tag.image = (ImageView) view.findViewById(R.id.org_type_image);
                tag.image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    boolean drawn = false;
                    @Override
                    public boolean onPreDraw() {
                        // Once, size the image height to a 62:30 ratio of its measured width
                        if (!drawn) {
                            int w = tag.image.getMeasuredWidth();
                            // Integer division runs first, so the width is floored to a multiple
                            // of 62. A width of 620 gives 10 * 30 = 300, while a width of 100
                            // gives 1 * 30 = 30.
                            int h = w / 62 * 30;
                            ViewGroup.LayoutParams params = tag.image.getLayoutParams();
                            params.height = h;
                            tag.image.setLayoutParams(params);
                            System.out.println(position+" "+h);
                            // The flag limits the resize to the first pre-draw of this row view,
                            // and returning true lets drawing go on.
                            drawn = true;
                        }
                        return true;
                    }
                });
                view.setTag(tag);
            } else {
                tag = (Tag) view.getTag();
            }
            final JSONObject data = getOrgType(position);
            if (data != null) {
                // Only URLs that start with imageBaseUrl are fetched, with the default picture
                // shown while loading. Any other value, including a missing key, loads the default
                // drawable directly.
                if (data.optString("pictureUrl") != null &&
                        data.optString("pictureUrl").indexOf(Constants.imageBaseUrl)==0) {
                    Picasso.with(context).load(data.optString("pictureUrl")).placeholder(R.drawable.default_org_type).into(tag.image);
                } else {
                    Picasso.with(context).load(R.drawable.default_org_type).into(tag.image);
                }
            }
            return view;
        }

        class Tag {
            ImageView image;
        }
    }

}
