/*
 * Lists the users of a given set in vote_user_item rows, each with an avatar, a username and a
 * relative date taken from the user's createdAt. Rows are recycled through a DealHolder in the row
 * tag, and every bind resets the avatar and both texts. Avatar sources follow the same string
 * rules as the follow lists, and no row is enabled or wired to any action.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.RelativeDateFormat;
import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.garsatix.kutou.android.widget.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class LikeUserListAdapter extends BaseAdapter {
    /**
     * Replaced by the constructor argument and read directly afterwards, so the list passed in
     * must be non-null.
     */
    List<User> users = Lists.newArrayList();
    Context context;

    OnItemSelectedListener listener;

    public LikeUserListAdapter(Context context, final List<User> objects) {
        this.context = context;
        users = objects;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions and carry no user identity.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled as a list item, so nothing is clicked or selected.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DealHolder holder;
        // Views are looked up only when a row is first inflated; later binds reuse the holder in
        // the tag.
        if (row == null) {
            LayoutInflater userInflater = LayoutInflater.from(context);
            row = userInflater.inflate(R.layout.vote_user_item, parent, false);
            // set view holder for later use
            holder = new DealHolder();
            holder.avatar = (RoundImageView) row.findViewById(R.id.avatar);
            holder.nickname = (TextView) row.findViewById(R.id.nickname);
            holder.date = (TextView) row.findViewById(R.id.date);
            // remember to store holder
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }

        User user = users.get(position);
        if (!Strings.isNullOrEmpty(user.getAvatar())) {
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(180)
                    .oval(false)
                    .build();
            if (user.getAvatar().startsWith("http://")) {
                String path = user.getAvatar();
                Picasso.with(context).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(holder.avatar);
            } else {
                if (user.getAvatar().startsWith("default_avatar")) {
                    Picasso.with(context).load(R.drawable.default_avatar).into(holder.avatar);
                } else {
                    String path = "http://images.cdn.example/" + user.getAvatar() + Config.AVATAR_SUFFIX_40;
                    Picasso.with(context).load(path).transform(transformation).placeholder(R.drawable.default_avatar).into(holder.avatar);
                }
            }
        } else {
            // Cancelling keeps a pending load for the row's earlier user from landing over the
            // default image.
            Picasso.with(context).cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.default_avatar);
        }

        holder.nickname.setText(user.getUsername());
        // The date is the user's createdAt, formatted by RelativeDateFormat with its flag set to
        // true.
        holder.date.setText(RelativeDateFormat.format(user.getCreatedAt(),true));

        return row;
    }


    /**
     * Child views of one row, stored in its tag.
     */
    static class DealHolder {
        RoundImageView avatar;
        TextView nickname;
        TextView date;
    }


    /**
     * Callback type taking a Comment; the adapter only keeps the instance given to the setter.
     */
    public interface OnItemSelectedListener {
        void onSelected(Comment comment);
    }


}
