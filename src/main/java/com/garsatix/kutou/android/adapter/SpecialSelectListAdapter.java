/*
 * Lists Special entries by name only. Each new row caches its TextView in a holder kept in the
 * view tag, and getItem returns the Special itself so that a caller can read the chosen entry.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.domain.Special;

import java.util.List;

public class SpecialSelectListAdapter extends BaseAdapter {

    /**
     * Stored by reference, so the caller's later changes to this list show after a refresh.
     */
    List<Special> datas;
    private Context context;

    public SpecialSelectListAdapter(Context context, List<Special> objects) {
        this.context = context;
        datas = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final Special special = datas.get(position);

        DealHolder holder;
        // With no recycled row, one is inflated and its name view is looked up once; a recycled
        // row reuses its cached holder.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.special_select_list_item, parent, false);
            holder = new DealHolder();

            holder.name = (TextView) row.findViewById(R.id.name);
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }

        holder.name.setText(special.getName());

        return row;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Special getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is returned as the id, so ids follow list order.
        return position;
    }

    class DealHolder {
        TextView name;

    }
}
