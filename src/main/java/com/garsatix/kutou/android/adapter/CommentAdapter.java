/*
 * Shows a list of comments with each publisher's nickname and the comment text, and marks replies
 * with the parent's name in red HTML. List rows ignore item clicks. Tapping a nickname acts only
 * after the login check passes. It opens the user's own home screen when the publisher id matches
 * the cached loggedUser, and another user's home screen otherwise, passing the id as the userid
 * extra. The ACache instance is fetched once in the constructor and read in each click.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.MyHomeActivity_;
import com.garsatix.kutou.android.activity.UserHomeActivity_;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.domain.User;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

    ACache cache;
    /**
     * A null list passed to the constructor keeps this empty list, so getCount returns 0 rather
     * than failing.
     */
    List<Comment> comments = Lists.newArrayList();
    Context context;

    public CommentAdapter(Context context, List<Comment> comments) {
        this.context = context;
        if (comments != null) {
            this.comments = comments;
        }
        this.cache = ACache.get(context);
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
     * Together with areAllItemsEnabled, this stops every row from reacting to list-level clicks;
     * only the nickname's own listener acts.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DealHolder holder;
        if (row == null) {
            row = LayoutInflater.from(this.context).inflate(R.layout.comment_item, parent, false);
            holder = new DealHolder();
            holder.nickname = (TextView) row.findViewById(R.id.nickname);
            holder.content = (TextView) row.findViewById(R.id.content);
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }
        final Comment comment = this.comments.get(position);
        holder.nickname.setText(comment.getPublisher().getUsername());
        // A new listener is attached on every bind. This way a recycled row opens the profile of
        // the comment it now shows, not the one it was inflated for.
        holder.nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.getInstance().isLogined(true)) {
                    // The logged user is read from the ACache entry under loggedUser at click
                    // time, not when the row is bound.
                    if (comment.getPublisher().getId().equals(((User) CommentAdapter.this.cache.getAsObject("loggedUser")).getId())) {
                        MyHomeActivity_.intent(CommentAdapter.this.context).extra("userid", comment.getPublisher().getId()).start();
                    } else {
                        UserHomeActivity_.intent(CommentAdapter.this.context).extra("userid", comment.getPublisher().getId()).start();
                    }
                }
            }
        });
        // A comment with a non-empty parentId is treated as a reply. Html.fromHtml renders the
        // fixed prefix, the parent name inside a red font tag, a colon, and then the content.
        if (Strings.isNullOrEmpty(comment.getParentId())) {
            holder.content.setText(comment.getContent());
        } else {
            holder.content.setText(Html.fromHtml("回复<font color='red'>@" + comment.getParentName() + "</font>: " + comment.getContent()));
        }
        return row;
    }

    static class DealHolder {
        TextView content;
        TextView nickname;

        DealHolder() {
        }
    }
}
