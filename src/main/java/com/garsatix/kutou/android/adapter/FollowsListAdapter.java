/*
 * Fills user_list_item rows from a list of User objects, showing avatar, username, sign and a
 * checkbox for following that user. Row views are found once and kept in a DealHolder in the row
 * tag, then every bind resets avatar, texts, checkbox visibility and checked state so recycled
 * rows show no leftovers. The logged-in user, read from ACache under "loggedUser", decides whether
 * the checkbox is shown and which home screen an avatar tap opens. Ticking or unticking sends a
 * follow or unfollow request whose success callback updates the user's followed flag, and later
 * binds read that flag back.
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

public class FollowsListAdapter extends BaseAdapter {
    /**
     * The constructor swaps this empty list for the caller's list and reads it directly
     * afterwards; a null list would make getCount fail.
     */
    List<User> users = Lists.newArrayList();
    /**
     * Obtained once from the context and queried on each bind and avatar tap for the logged-in
     * user.
     */
    ACache cache;

    Context context;
    OnItemSelectedListener listener;

    public FollowsListAdapter(Context context, final List<User> objects) {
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
        // The position doubles as the id, so ids are not stable across changes to the list.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled as a list item, so item clicks never reach the ListView; the avatar
        // and checkbox listeners still work.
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
        // Only a fresh inflation looks up child views; recycled rows take the DealHolder stored in
        // their tag.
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
            // Built per bind and applied only to the two network loads, not to the bundled default
            // drawable.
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
            // Cancelling stops a pending load meant for the row's previous user from replacing
            // this default image later.
            Picasso.with(context).cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.default_avatar);
        }

        holder.nickname.setText(user.getUsername());
        holder.sign.setText(user.getSign());

        // Hiding only the logged-in user's own box; VISIBLE is set explicitly because the row may
        // have been hidden on an earlier bind.
        if (user.getId() !=null && user.getId().equals(((User) cache.getAsObject("loggedUser")).getId())) {
            holder.checkbox.setVisibility(View.GONE);
        } else {
            holder.checkbox.setVisibility(View.VISIBLE);
        }

        // Checking calls follows and unchecking calls unfollows. The result is reported in a toast,
        // and a success also updates user.getFollowed.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    // Uses the id of the user bound to this row when the listener was created;
                    // that same object is updated on success.
                    RestAdapterFactory.getUserService().follows(user.getId(), new MyCallback<Count>() {
                        @Override
                        public void success(Count count, Response res) {
                            // A stored 1 makes the next bind tick the box.
                            user.setFollowed(1);
                            Utils.threadAgnosticToast(context, "关注成功", Toast.LENGTH_SHORT);

                        }


                        @Override
                        public void failure(final RetrofitError err) {
                            // The shared MyCallback failure handling runs first, then the toast.
                            super.failure(err);
                            Utils.threadAgnosticToast(context, "关注失败", Toast.LENGTH_SHORT);

                        }
                    });
                } else {
                    RestAdapterFactory.getUserService().unfollows(user.getId(), new MyCallback<Count>() {
                        @Override
                        public void success(Count count, Response res) {
                            // A stored 0 leaves the box unticked on the next bind.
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
        // Detaching the listener before setChecked keeps the stored state from triggering a
        // request; null and any value other than 1 both mean unticked.
        if (user.getFollowed() != null &&  user.getFollowed() == 1) {
            holder.checkbox.setOnCheckedChangeListener(null);
            holder.checkbox.setChecked(true);
            holder.checkbox.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            holder.checkbox.setOnCheckedChangeListener(null);
            holder.checkbox.setChecked(false);
            holder.checkbox.setOnCheckedChangeListener(checkedChangeListener);
        }

        // Your own avatar leads to MyHomeActivity_ and any other leads to UserHomeActivity_. Both
        // get the id as userid. A row with no id opens nothing.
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
     * Row child views kept in the row tag for reuse.
     */
    static class DealHolder {
        RoundImageView avatar;
        TextView nickname;
        TextView sign;
        CheckBox checkbox;
    }


    /**
     * Callback type for a chosen user; the adapter holds the one passed to
     * setOnItemSelectedListener.
     */
    public interface OnItemSelectedListener {
        void onSelected(User user);
    }


}
