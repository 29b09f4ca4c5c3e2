/*
 * Renders reply rows for a topic's reply list from a shared JSONArray, reusing each row's child
 * views through a tag-held holder. Each row loads the author's avatar through Picasso (cropped to
 * a circle only when the URL starts with the expected image host), shows the nickname, text and a
 * formatted time, and hides the divider under the last row. A reply whose replyPostId differs from
 * the topic's postId is shown with a colored prefix naming the user it answers. The replies,
 * inflater, context and postId setters must all be called before the list first asks for rows.
 */
package com.prirorel.tech2real.topic;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.tech2real.ui.view.control.CircleTransform;
import com.prirorel.tech2real.util.DateUtil;
import com.squareup.picasso.Picasso;

import java.util.Date;

import prirorel.tech2real.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepliesListAdapter extends BaseAdapter {

    /**
     * The array is read directly by getCount and getReply, so rows added to it later show up once
     * the owner calls notifyDataSetChanged.
     */
    JSONArray replies;
    LayoutInflater inflater;
    Context context;
    /**
     * Compared with each reply's replyPostId in getView; it must be non-null before any row is
     * drawn.
     */
    String postId;

    @Override
    public Object getItem(int i) {
        return getReply(i);
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setReplies(JSONArray replies) {
        this.replies = replies;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return replies.length();
    }

    /**
     * Returns null for an index outside 0..getCount()-1 rather than throwing; for example, index
     * 10 on a 10-reply array gives null.
     */
    public JSONObject getReply(int i) {
        JSONObject post = null;
        if (i >= 0 && i < getCount()) {
            post = replies.optJSONObject(i);
        }
        return post;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, and any position out of range maps to 0.
        long id = 0;
        if (i >= 0 && i < getCount()) {
            id = i;
        }
        return id;
    }
    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        TextView userName;
        TextView content;
        TextView date;
        View divider;
        ImageView userFace;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Only a freshly inflated row has a holder built and stored in its tag; a recycled row
        // gets it back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.comment_item, null);
            holder.userFace=(ImageView) view.findViewById(R.id.user_face);
            holder.userName = (TextView) view.findViewById(R.id.user_name);
            holder.content = (TextView) view.findViewById(R.id.comment_context);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.divider = view.findViewById(R.id.line);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        JSONObject reply=getReply(i);

        String faceUrl = reply.optString("createUserFaceUrl");
        // Only URLs beginning with this host are fetched, with the default face as placeholder;
        // anything else, including an empty string, shows the default face directly.
        if (faceUrl!=null && faceUrl.indexOf("https://images.example/")==0) {
            Picasso.with(context).load(faceUrl).transform(new CircleTransform()).
                    placeholder(R.drawable.default_user_face)
                    .into(holder.userFace);
        } else {
            Picasso.with(context).load(R.drawable.default_user_face).into(holder.userFace);
        }

        holder.userName.setText(reply.optString("createUserNickname"));

        // A reply that does not point at the topic itself answers another reply, so its text gets
        // the prefix; for example, nickname "A" and content "ok" give "回复A：ok".
        if(!postId.equals(reply.optString("replyPostId")))
        {
            String commentPrefix="回复"+reply.optString("repliedPostCreateNickname")+"：";
            String comment=commentPrefix+reply.optString("content");
            SpannableStringBuilder builder = new SpannableStringBuilder(comment);
            ForegroundColorSpan span=new ForegroundColorSpan(context.getResources().getColor(R.color.minor_text));
            // Only the prefix range is colored, and with EXCLUSIVE_EXCLUSIVE the span does not
            // spread to text inserted at either end.
            builder.setSpan(span, 0, commentPrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.content.setText(builder);
        }
        else
        {
            holder.content.setText(reply.optString("content"));
        }

        Date createTime=new Date(reply.optLong("createTime"));
        holder.date.setText(DateUtil.formatSmartTime(createTime));
        // Rows are recycled, so visibility is set on both branches; otherwise a reused last-row
        // view would keep its divider hidden.
        if(i==getCount()-1)
        {
            holder.divider.setVisibility(View.GONE);
        }
        else
        {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
