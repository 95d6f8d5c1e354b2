/*
 * Lists users tied to a vote, showing avatar, username and date, and opens a profile when a row is
 * tapped. The list treats every row as disabled, so taps reach only the click listener that
 * getView sets on each row. A divider appears under a followed user whose next neighbour is not
 * followed, which marks one boundary when followed users come first. A tap acts only when MainApp
 * reports a login. It then compares the row's user with the logged user cached in ACache and opens
 * either MyHomeActivity_ or UserHomeActivity_ with that user's id.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.MyHomeActivity_;
import com.garsatix.kutou.android.activity.UserHomeActivity_;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.RelativeDateFormat;
import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.garsatix.kutou.android.widget.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class VoteUserListAdapter extends BaseAdapter {

    List<User> users = Lists.newArrayList();
    OnItemSelectedListener listener;
    boolean isShownLine = false;
    /**
     * The cache is opened once here and read on click to find the logged user.
     */
    ACache cache;
    Context context;

    public VoteUserListAdapter(Context context, List<User> objects) {
        cache = ACache.get(context);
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
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * False for every position, so the list itself dispatches no item clicks for these rows and
     * they rely on their own click listeners.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // With a null context no row is built, and the method returns whatever convertView was
        // passed in, which may be null.
        if (context != null) {
            DealHolder holder;
            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.vote_user_item, parent, false);
                holder = new DealHolder();

                holder.line = (LinearLayout) row.findViewById(R.id.line);
                holder.avatar = (RoundImageView) row.findViewById(R.id.avatar);
                holder.nickname = (TextView) row.findViewById(R.id.nickname);
                holder.date = (TextView) row.findViewById(R.id.date);
                row.setTag(holder);
            } else {
                holder = (DealHolder) row.getTag();
            }


            final User user = users.get(position);
            User nextUser = null;
            // The last row has no next user, so it never gets a divider.
            if (position + 1 < getCount())
                nextUser = users.get(position + 1);

            // divider between the last followed user and the first not-followed one
            if (user.getFollowed() != null && user.getFollowed() == 1 && nextUser != null &&
                    (nextUser.getFollowed() == null || nextUser.getFollowed() == 0)) {
                holder.line.setVisibility(View.VISIBLE);
            } else {
                holder.line.setVisibility(View.GONE);
            }

            String link;
            if (!Strings.isNullOrEmpty(user.getAvatar())) {
                // Builds a 20dp rounded-corner, non-oval transform for the two network branches;
                // the default_avatar branch loads the drawable without it.
                Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(20).oval(false).build();
                if (user.getAvatar().startsWith("http://")) {
                    link = user.getAvatar();
                    Picasso.with(context).load(link).transform(transformation).placeholder(R.drawable.default_avatar).into(holder.avatar);
                } else if (user.getAvatar().startsWith("default_avatar")) {
                    Picasso.with(context).load(R.drawable.default_avatar).into(holder.avatar);
                } else {
                    link = "http://images.example/" + user.getAvatar() + Config.AVATAR_SUFFIX_40;
                    Picasso.with(context).load(link).transform(transformation).placeholder(R.drawable.default_avatar).into(holder.avatar);
                }
            } else {
                // Cancelling stops a load still bound to this recycled view, so that load cannot
                // later replace the default image.
                Picasso.with(context).cancelRequest(holder.avatar);
                holder.avatar.setImageResource(R.drawable.default_avatar);
            }


            // A new listener is set on each bind and replaces the old one; it captures this row's
            // user, so a tap opens the user now shown.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApp.getInstance().isLogined(true)) {
                        // Compares the row user's id with the cached loggedUser's id, so the row
                        // user's id must not be null.
                        if (user.getId().equals((((User) cache.getAsObject("loggedUser")).getId())))
                            MyHomeActivity_.intent(context).extra("userid", user.getId()).start();
                        else
                            UserHomeActivity_.intent(context).extra("userid", user.getId()).start();
                    }

                }
            });

            holder.nickname.setText(user.getUsername());
            holder.date.setText(RelativeDateFormat.format(user.getCreatedAt(), true));
            // Assigning the bound row to convertView makes the return below give back that row.
            convertView = row;
        }
        return convertView;
    }

    static class DealHolder {
        LinearLayout line;
        RoundImageView avatar;
        TextView nickname;
        TextView date;
    }

    /**
     * The callback carries a Comment, not a User.
     */
    public interface OnItemSelectedListener {
        void onSelected(Comment c);
    }
}
