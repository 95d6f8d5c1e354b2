/*
 * Shows QueryImage pictures, one per row, each loaded by Picasso into a ScaleImageView with a
 * loading placeholder. Rows are recycled through a static holder kept in the view tag, and every
 * position reports itself as enabled.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.Lists;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.domain.QueryImage;
import com.garsatix.kutou.android.widget.ScaleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class QueryImageAdapter extends BaseAdapter {

    /**
     * This empty list is only a starting value, because the constructor replaces it with the
     * caller's list.
     */
    List<QueryImage> queryImages = Lists.newArrayList();
    Context context;

    public QueryImageAdapter(Context context, List<QueryImage> objects) {
        this.context = context;
        queryImages = objects;
    }

    @Override
    public int getCount() {
        return queryImages.size();
    }

    @Override
    public Object getItem(int i) {
        return queryImages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Every position is clickable, which matches areAllItemsEnabled below.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        DealHolder holder;

        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.query_image_item, parent, false);
            holder = new DealHolder();

            holder.image = (ScaleImageView) row.findViewById(R.id.image);
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }

        final QueryImage qi = queryImages.get(position);
        // Picasso ties each load to its target view, so a recycled row's earlier load does not
        // land on top of this image.
        Picasso.with(context).load(qi.getImg()).placeholder(R.drawable.loading).into(holder.image);
        // The row is marked enabled again each time it is bound.
        row.setEnabled(true);

        return row;
    }

    static class DealHolder {
        ScaleImageView image;
    }
}
