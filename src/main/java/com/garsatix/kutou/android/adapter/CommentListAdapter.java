/*
 * Binds comments to rows with an avatar, nickname, relative date, content, like count and a like
 * control, and reports taps on a row's body through OnItemSelectedListener. Liked comment ids are
 * read once from ACache under liked_comments. They are checked on every bind to show a row as
 * already liked. After a successful likes call to the comment service, the new id is added and the
 * whole list is written back to the cache. Each DealHolder remembers the comment it was last bound
 * to, so an asynchronous like result can tell whether the row still shows that comment.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.garsatix.kutou.android.widget.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class CommentListAdapter extends BaseAdapter {

    ACache cache;
    List<Comment> comments = Lists.newArrayList();
    Context context;
    /**
     * Overwritten in the constructor by the cached list, which is null when nothing was cached.
     * getView replaces a null with an empty list on its first bind.
     */
    ArrayList<String> likedComments = new ArrayList<String>();
    /**
     * Called with the bound comment when a row's main layout is tapped. onClick calls it without a
     * check, so setOnItemSelectedListener must run before rows can be tapped.
     */
    OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onSelected(Comment comment);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public CommentListAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
        this.cache = ACache.get(context);
        this.likedComments = (ArrayList<String>) this.cache.getAsObject("liked_comments");
    }

    @Override
    public int getCount() {
        return this.comments.size();
    }

    @Override
    public Object getItem(int i) {
        return this.comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Together with areAllItemsEnabled, this makes rows ignore list-level clicks; the layout,
     * avatar and like area carry their own listeners.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final DealHolder holder;
        if (row == null) {
            row = LayoutInflater.from(this.context).inflate(R.layout.comment_list_item, parent, false);
            holder = new DealHolder();
            holder.avatar = (RoundImageView) row.findViewById(R.id.avatar);
            holder.nickname = (TextView) row.findViewById(R.id.nickname);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.content = (TextView) row.findViewById(R.id.content);
            holder.like_num = (TextView) row.findViewById(R.id.like_num);
            holder.layout = (LinearLayout) row.findViewById(R.id.layout);
            holder.layout_right = (LinearLayout) row.findViewById(R.id.layout_right);
            holder.like = (ImageView) row.findViewById(R.id.like);
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }
        final Comment comment = this.comments.get(position);
        // Recorded so that the like callback below can detect whether this holder was rebound to
        // another comment while the request was in flight.
        holder.comment = comment;

        //标记喜欢
        holder.like.setImageResource(R.drawable.good_gray);
        // The gray icon, enabled like area and gray count are reset first, because a recycled row
        // may still show a liked state. The loop then marks the row liked and disables the like
        // area when the comment's id is in likedComments.
        holder.layout_right.setEnabled(true);
        holder.like_num.setTextColor(context.getResources().getColor(R.color.gray7));
        // A null cached list is replaced with an empty one here, so later success callbacks have a
        // list to add to.
        if (likedComments != null) {
            for (String id : likedComments) {
                if (id.equals(comment.getId())) {
                    holder.like.setImageResource(R.drawable.good);
                    holder.layout_right.setEnabled(false);
                }
            }
        } else {
            likedComments = new ArrayList<String>();
        }

        if (!Strings.isNullOrEmpty(comment.getPublisher().getAvatar())) {
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(180.0f).oval(false).build();
            if (comment.getPublisher().getAvatar().startsWith("http://")) {
                Picasso.with(this.context).load(comment.getPublisher().getAvatar()).transform(transformation).placeholder(R.drawable.default_avatar).into(holder.avatar);
            } else if (comment.getPublisher().getAvatar().startsWith("default_avatar")) {
                Picasso.with(this.context).load(R.drawable.default_avatar).into(holder.avatar);
            } else {
                Picasso.with(this.context).load("http://cdn.example/" + comment.getPublisher().getAvatar() + Config.AVATAR_SUFFIX_40).transform(transformation).placeholder(R.drawable.default_avatar).into(holder.avatar);
            }
        } else {
            holder.avatar.setImageResource(R.drawable.default_avatar);
        }
        holder.nickname.setText(comment.getPublisher().getUsername());
        holder.date.setText(RelativeDateFormat.format(comment.getCreatedAt(), true));
        // Same routing as in CommentAdapter. After the login check, the publisher id is compared
        // with the cached loggedUser to choose between the own-home and other-user home screens.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.getInstance().isLogined(true)) {
                    if (comment.getPublisher().getId().equals(
                            ((User) CommentListAdapter.this.cache.getAsObject("loggedUser")).getId())) {
                        MyHomeActivity_.intent(CommentListAdapter.this.context).extra("userid", comment.getPublisher().getId()).start();
                    } else {
                        UserHomeActivity_.intent(CommentListAdapter.this.context).extra("userid", comment.getPublisher().getId()).start();
                    }
                }

            }
        });
        if (Strings.isNullOrEmpty(comment.getParentId())) {
            holder.content.setText(comment.getContent());
        } else {
            holder.content.setText(Html.fromHtml("回复<font color='red'>@" + comment.getParentName() + "</font>: " + comment.getContent()));
        }
        // A comment whose like count is null shows 0.
        int likes = comment.getLikeNum() == null ? 0 : comment.getLikeNum();
        holder.like_num.setText(likes + "");
        holder.layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onSelected(comment);
            }
        });
        // A disabled like area gets no clicks, so this runs only for comments not yet marked
        // liked, and only once the login check passes.
        holder.layout_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (MainApp.getInstance().isLogined(true)) {
                    RestAdapterFactory.getCommentService().likes(comment.getId(), new MyCallback<Count>() {

                        @Override
                        public void success(Count count, Response response) {
                            // The id is stored and the cache rewritten before the rebinding check,
                            // so the like is remembered even if this row now shows another
                            // comment. On its next bind, the liked comment's row comes up marked.
                            likedComments.add(comment.getId());
                            cache.put("liked_comments", likedComments);
                            // A row reused for another comment meanwhile keeps what it shows.
                            if (holder.comment != comment) return;
                            //标记为喜欢
                            holder.like.setImageResource(R.drawable.good);
                            holder.layout_right.setEnabled(false);
                            // Shows the count returned by the service rather than the local count
                            // plus one, and turns it red to match the liked icon.
                            holder.like_num.setText(count.getCount() + "");
                            holder.like_num.setTextColor(context.getResources().getColor(R.color.red));
                        }
                    });
                }
            }
        });
        return row;
    }

    /**
     * Row view holder that also tracks the comment currently bound, for comparison in the like
     * callback.
     */
    static class DealHolder {
        RoundImageView avatar;
        TextView content;
        TextView date;
        LinearLayout layout;
        LinearLayout layout_right;
        ImageView like;
        TextView like_num;
        TextView nickname;
        Comment comment;

        DealHolder() {
        }
    }
}
