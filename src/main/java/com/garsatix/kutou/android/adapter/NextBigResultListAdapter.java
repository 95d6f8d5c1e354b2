/*
 * Shows ranked result rows, pairing the text in datas1 with the array of names in datas2 at the
 * same position. Each row gets a rank icon, the text, the names joined with commas, and a button
 * whose visibility depends on isAdmin. A single click listener set from outside serves every
 * button, with the row position carried in the button's tag.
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

import java.util.List;

public class NextBigResultListAdapter extends BaseAdapter {



    /**
     * Drives getCount, so datas2 must hold at least as many entries as this list.
     */
    List<String> datas1;
    List<String[]>  datas2;
    private Context context;
    /**
     * Fixed at construction; decides whether each row's button is shown.
     */
    private boolean isAdmin;


    public NextBigResultListAdapter(Context context,List<String> data1, List<String[]>  data2,boolean isAdmin){

        this.context = context;
        this.datas1 = data1;
        this.datas2 = data2;
        this.isAdmin =isAdmin;
    }

    @Override
    public int getCount() {
        return datas1.size();
    }

    @Override
    public String getItem(int position) {
        return datas1.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    private View.OnClickListener onClickListener;

    /**
     * Must be set before rows are bound, since getView attaches whatever value this holds at that
     * moment.
     */
    public void setButtonClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }


    @Override
    public View getView(final int i, View view, ViewGroup parent) {
        View row = view;
        DealHolder holder;
        String prize = datas1.get(i);
        String[] results =datas2.get(i);

        if (row == null) {
            LayoutInflater messageInflater = LayoutInflater.from(context);
            row = messageInflater.inflate(R.layout.nextbig_result_item, parent, false);
            // set view holder for later use
            holder = new DealHolder();
            holder.icon = (ImageView)row.findViewById(R.id.icon);
            holder.name = (TextView)row.findViewById(R.id.name);
            holder.des = (TextView)row.findViewById(R.id.des);
            holder.button = (TextView)row.findViewById(R.id.button);
            // remember to store holder
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }
        // rank icons are drawables named num1, num2, ...
        int resID = context.getResources().getIdentifier("num" + (i+1), "drawable", context.getPackageName());
        holder.icon.setImageResource(resID);
        holder.des.setText(prize);
        // Cleared first because the loop appends and a recycled row still holds its old names.
        holder.name.setText("");
        // Names are joined with ", " and no trailing separator, e.g. {"A","B","C"} gives "A, B,
        // C"; an empty array leaves the text empty.
        for (int j=0;j< results.length; j++){
            if(j==results.length-1){
                holder.name.setText(holder.name.getText()+results[j]);
            }else{
                holder.name.setText(holder.name.getText()+results[j]+", ");
            }
        }
        // The tag holds the row position so the shared listener can read which row's button was
        // pressed.
        holder.button.setTag(i);
        holder.button.setOnClickListener(onClickListener);
        if(isAdmin){
            holder.button.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the button's space in the layout while hiding it.
            holder.button.setVisibility(View.INVISIBLE);
        }
        return row;

    }

    /**
     * Row child views reused through the row tag.
     */
    class DealHolder {
        ImageView icon;
        TextView name;
        TextView des;
        TextView button;
    }
}
