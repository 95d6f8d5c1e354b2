/*
 * Binds a list of User objects to rows of the user_list_item layout, each showing an avatar, a
 * name, a sign and a follow checkbox. getView reuses rows through a DealHolder kept in the row
 * tag, picks the avatar source from the avatar string, and hides the checkbox on the row whose id
 * matches the logged-in user stored in ACache under "loggedUser". Each bind sets the checkbox from
 * the user's followed flag, and the follow and unfollow callbacks write that flag back on success.
 * Whole rows are disabled, so all interaction goes through the avatar and the checkbox.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.MyHomeActivity_;
import com.garsatix.kutou.android.activity.UserHomeActivity_;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.CheckBox;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.garsatix.kutou.android.widget.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FollowersListAdapter extends BaseAdapter {
    /**
     * Replaced by the constructor's list, which the adapter then reads directly, so getCount and
     * getItem follow that list; it must not be null because getCount reads its size.
     */
    List<User> users = Lists.newArrayList();
    /**
     * Read on every bind and every avatar tap to fetch the logged-in user under the "loggedUser"
     * key.
     */
    ACache cache;

    Context context;
    OnItemSelectedListener listener;

    public FollowersListAdapter(Context context, final List<User> objects) {
        this.cache= ACache.get(context);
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
        // Ids are plain positions, so an id points to a different user once the list changes
        // order.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position stops the ListView from treating rows as clickable
        // items; the avatar and checkbox still handle their own touches.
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
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are looked up once; a recycled row brings its DealHolder in the tag instead.
        if (row == null) {
            LayoutInflater userInflater = LayoutInflater.from(context);
            row = userInflater.inflate(R.layout.user_list_item, parent, false);
            // set view holder for later use
            holder = new DealHolder();
            holder.avatar = (RoundImageView) row.findViewById(R.id.avatar);
            holder.nickname = (TextView) row.findViewById(R.id.user_name);
            holder.sign = (TextView) row.findViewById(R.id.sign);
            holder.checkbox = (CheckBox) row.findViewById(R.id.checkbox);
            // remember to store holder
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }

        final User user = users.get(position);
        if (!Strings.isNullOrEmpty(user.getAvatar())) {
            // Only the two network loads below use this rounded transformation; the bundled
            // default drawable is loaded without it.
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
            // On a recycled row, a load started for the previous user could finish later and cover
            // the default avatar, so it is cancelled first.
            Picasso.with(context).cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.default_avatar);
        }

        holder.nickname.setText(user.getUsername());
        holder.sign.setText(user.getSign());
        // The else branch must set VISIBLE again because a recycled row may have been hidden for
        // the logged-in user; a user with a null id always gets a visible checkbox.
        if (user.getId() !=null && user.getId().equals(((User) cache.getAsObject("loggedUser")).getId())) {
            holder.checkbox.setVisibility(View.GONE);
        } else {
            holder.checkbox.setVisibility(View.VISIBLE);
        }

        // Checked sends follows and unchecked sends unfollows. Each outcome shows a short toast;
        // a success also records the new followed state on the user.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    // The callback updates the same User object the row was bound from, so a later
                    // rebind shows the new state.
                    RestAdapterFactory.getUserService().follows(user.getId(), new MyCallback<Count>() {
                        @Override
                        public void success(Count count, Response res) {
                            // Setting 1 here is what makes the next getView bind this box as
                            // ticked.
                            user.setFollowed(1);
                            Utils.threadAgnosticToast(context, "关注成功", Toast.LENGTH_SHORT);

                        }


                        @Override
                        public void failure(final RetrofitError err) {
                            // MyCallback's own failure handling runs before the toast.
                            super.failure(err);
                            Utils.threadAgnosticToast(context, "关注失败", Toast.LENGTH_SHORT);

                        }
                    });
                } else {
                    RestAdapterFactory.getUserService().unfollows(user.getId(), new MyCallback<Count>() {
                        @Override
                        public void success(Count count, Response res) {
                            // Setting 0 makes later binds show the box unticked.
                            user.setFollowed(0);
                            Utils.threadAgnosticToast(context, "取消关注成功", Toast.LENGTH_SHORT);

                        }


                        @Override
                        public void failure(final RetrofitError err) {
                            super.failure(err);
                            Utils.threadAgnosticToast(context, "取消关注失败", Toast.LENGTH_SHORT);

                        }
                    });

                }

            }
        };
        // The listener is detached around setChecked so that applying stored state does not fire a
        // follow or unfollow request; a null or any value other than 1 binds as unticked.
        if (user.getFollowed() != null && user.getFollowed() == 1) {
            holder.checkbox.setOnCheckedChangeListener(null);
            holder.checkbox.setChecked(true);
            holder.checkbox.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            holder.checkbox.setOnCheckedChangeListener(null);
            holder.checkbox.setChecked(false);
            holder.checkbox.setOnCheckedChangeListener(checkedChangeListener);
        }

        // Tapping your own avatar opens MyHomeActivity_, and tapping anyone else's opens
        // UserHomeActivity_. Both receive the id as the userid extra. A row with no id opens nothing.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user.getId() == null) {
                    return;
                }
                if (user.getId().equals(((User) cache.getAsObject("loggedUser")).getId())) {
                    MyHomeActivity_.intent(context).extra("userid", user.getId()).start();
                } else {
                    UserHomeActivity_.intent(context).extra("userid", user.getId()).start();
                }
            }
        });

        return row;
    }


    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    static class DealHolder {
        RoundImageView avatar;
        TextView nickname;
        TextView sign;
        CheckBox checkbox;
    }


    /**
     * Selection callback type; this adapter only stores the listener handed to
     * setOnItemSelectedListener.
     */
    public interface OnItemSelectedListener {
        void onSelected(User user);
    }


}
