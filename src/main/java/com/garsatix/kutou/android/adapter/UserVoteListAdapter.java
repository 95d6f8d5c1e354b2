/*
 * Shows Vote entries as rows with a thumbnail, a title and a relative creation date. Each new row
 * is inflated from user_vote_item and caches its three views in a holder kept in the view tag. The
 * data list is held by reference, and positions serve as item ids.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.RelativeDateFormat;
import com.garsatix.kutou.android.domain.Vote;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserVoteListAdapter extends BaseAdapter {

    List<Vote> datas;
    private Context context;

    public UserVoteListAdapter(Context context, List<Vote> objects) {
        this.context = context;
        datas = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Vote vote = datas.get(position);

        DealHolder holder;
        // A null convertView means a fresh row and fresh view lookups; otherwise the tagged holder
        // is reused.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.user_vote_item, parent, false);
            holder = new DealHolder();

            holder.image = (ImageView) row.findViewById(R.id.image);
            holder.content = (TextView) row.findViewById(R.id.content);
            holder.date = (TextView) row.findViewById(R.id.date);
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }

        // The thumbnail URL is the vote's image plus the 90 size suffix, with the loading drawable
        // shown until it arrives; Picasso also drops any earlier load aimed at this recycled view.
        Picasso.with(context).load(vote.getImage() + Config.IMAGE_SUFFIX_90).placeholder(R.drawable.loading).into(holder.image);
        holder.content.setText(vote.getTitle());
        holder.date.setText(RelativeDateFormat.format(vote.getCreatedAt(), true));

        return row;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Vote getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they match items only while the order does not change.
        return position;
    }

    class DealHolder {
        ImageView image;
        TextView content;
        TextView date;
    }
}
