/*
 * Turns a list of Message notifications into list rows, and each new row caches its subviews in a
 * DealHolder kept in the view's tag. getView picks the row's look from the message type. Type 0
 * shows the sender's avatar and hides the vote image, while types 1 and 2 load the linked vote's
 * image and hide the avatar block. Each of these branches then calls setContent, which highlights
 * the sender's name in the text and fills in a relative date.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.RelativeDateFormat;
import com.garsatix.kutou.android.domain.Message;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.widget.DynamicHeightImageView;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NotificationListAdapter extends BaseAdapter {

    /**
     * Stored by reference from the constructor, so changes the caller makes to that list appear
     * once the list view is told to refresh.
     */
    List<Message> datas;
    private Context context;

    public NotificationListAdapter(Context context, List<Message> objects) {
        this.context = context;
        datas = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final Message message = datas.get(position);

        DealHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its subviews
        // are looked up once; a recycled row reuses the holder stored in its tag.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false);
            holder = new DealHolder();

            holder.layout = (LinearLayout) row.findViewById(R.id.layout);
            holder.avatar = (RoundImageView) row.findViewById(R.id.avatar);
            holder.image = (DynamicHeightImageView) row.findViewById(R.id.image);
            holder.content = (TextView) row.findViewById(R.id.content);
            holder.date = (TextView) row.findViewById(R.id.date);
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }
        String link;

        // Read for every message, but only the type 1 and type 2 branches dereference it.
        final Vote vote = message.getFromVote();
        switch (message.getType()) {
            case 0:
                //用户关注
                User user = message.getFromUser();
                // An avatar comes in three forms: a full http URL used as is, a value starting
                // with default_avatar that maps to the bundled drawable, or a key that gets the
                // image host prefix and the 40 size suffix. A null or empty value skips Picasso
                // and sets the drawable directly.
                if (!Strings.isNullOrEmpty(user.getAvatar())) {
                    if (user.getAvatar().startsWith("http://")) {
                        link = user.getAvatar();
                        Picasso.with(context).load(link).placeholder(R.drawable.default_avatar).into(holder.avatar);
                    } else if (user.getAvatar().startsWith("default_avatar")) {
                        Picasso.with(context).load(R.drawable.default_avatar).into(holder.avatar);
                    } else {
                        link = "http://images.example/" + user.getAvatar() + Config.AVATAR_SUFFIX_40;
                        Picasso.with(context).load(link).placeholder(R.drawable.default_avatar).into(holder.avatar);
                    }
                } else {
                    holder.avatar.setImageResource(R.drawable.default_avatar);
                }
                // Each branch sets the height ratio and both visibilities, because a recycled row
                // may still carry the other type's settings.
                holder.image.setHeightRatio(1);
                holder.layout.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                setContent(holder, message);
                break;
            case 1:
                // The image URL is the vote's image plus the 90 size suffix, and the loading
                // drawable shows until the download arrives.
                holder.image.setHeightRatio(0.6666666666666666);
                Picasso.with(context).load(vote.getImage() + Config.IMAGE_SUFFIX_90)
                        .placeholder(R.drawable.loading).into(holder.image);

                setContent(holder, message);

                holder.layout.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.image.setHeightRatio(0.6666666666666666);
                Picasso.with(context).load(vote.getImage() + Config.IMAGE_SUFFIX_90)
                        .placeholder(R.drawable.loading).into(holder.image);

                setContent(holder, message);

                holder.layout.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                break;
        }

        return row;
    }

    /**
     * Split the text on the follow marker. Exactly two parts rebuilds it as the red sender name
     * plus a fixed follow phrase, so anything after the marker is dropped. For example,
     * "Tom关注了xyz" gives ["Tom", "xyz"]. Because split drops trailing empty strings, text that ends
     * with the marker gives one part and falls through. The reply marker is then tried the same
     * way, and if neither matches the raw content is shown. The content must not be null.
     */
    private void setContent(DealHolder holder, Message message) {

        String[] strings = message.getContent().split("关注了");

        if (strings.length == 2) {
            holder.content.setText(Html.fromHtml("<font color=red>" + strings[0] + "</font>关注了你"));
        } else {
            strings = message.getContent().split("回复了你的");
            if (strings.length == 2) {
                holder.content.setText(Html.fromHtml("<font color=red>" + strings[0] + "</font>回复了你的评论"));
            } else {
                holder.content.setText(message.getContent());
            }
        }

        holder.date.setText(RelativeDateFormat.format(message.getUpdatedAt(), true));

    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Message getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a row only while the list keeps its order.
        return position;
    }

    class DealHolder {
        LinearLayout layout;
        RoundImageView avatar;
        DynamicHeightImageView image;
        TextView content;
        TextView date;
    }
}
