/*
 * Binds a list of Cate items to rows that show an image, a name, a description and a checkbox. The
 * checkbox is ticked when the logged-in user's cates contain the item's id. Rows are recycled
 * through a DealHolder kept in each view's tag, so getView sets every view on every call. The
 * caller's list is stored without copying, so the caller can change it and then notify the
 * adapter.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.domain.Cate;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CateSelectListAdapter extends BaseAdapter {

    /**
     * The caller's list, read directly by getCount, getItem and getView with no copy of its own.
     */
    List<Cate> datas;
    private Context context;

    public CateSelectListAdapter(Context context, List<Cate> data) {
        this.context = context;
        this.datas = data;
    }

    @Override
    public int getCount() {
        return this.datas.size();
    }

    @Override
    public Cate getItem(int i) {
        return this.datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final Cate cate = this.datas.get(position);
        DealHolder holder;
        if (row == null) {
            row = LayoutInflater.from(this.context).inflate(R.layout.cate_select_list_item, parent, false);
            holder = new DealHolder();
            holder.image = (RoundImageView) row.findViewById(R.id.image);
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.des = (TextView) row.findViewById(R.id.des);
            holder.checkbox = (CheckBox) row.findViewById(R.id.checkbox);
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }
        // A null or empty image value falls back to the bundled default_cate drawable. Any other
        // value is handed to Picasso as the address to load into the reused image view.
        if (Strings.isNullOrEmpty(cate.getImage())) {
            holder.image.setImageResource(R.drawable.default_cate);
        } else {
            Picasso.with(this.context).load(cate.getImage()).into(holder.image);
        }
        holder.name.setText(cate.getName());
        holder.des.setText(cate.getDes());
        // Dereferences the logged user directly, so a user must be logged in before this list is
        // bound. The checkbox is set in both branches because a recycled row still carries the
        // previous item's check state.
        User user = MainApp.getInstance().getLoggedUser();
        if (user.getCates().contains(cate.getId())) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }
        return row;
    }

    /**
     * Holds the row's child views so that findViewById runs only when a row is first inflated.
     */
    class DealHolder {
        CheckBox checkbox;
        TextView des;
        RoundImageView image;
        TextView name;

        DealHolder() {
        }
    }
}
