/*
 * Shows selectable options as rows of an image, a title and a checkbox, and lets at most one
 * enabled option be ticked at a time. Every inflated checkbox is kept in checkBoxes so a tap on
 * one image can untick the others, while checkedPosition remembers the ticked position so recycled
 * rows show the right state. Ticks and unticks are passed to the OnSelectedListener with their
 * positions. Disabled options show their polled state in a checkbox that cannot be touched.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.domain.NextBigOption;
import com.garsatix.kutou.android.widget.CheckBox;
import com.garsatix.kutou.android.widget.ScaleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NextBigAdapter extends BaseAdapter {
    List<NextBigOption> nextBigOptions = Lists.newArrayList();
    /**
     * One checkbox per inflated row, so a tap can untick the others. Recycled rows add nothing here.
     */
    List<CheckBox> checkBoxes = Lists.newArrayList();
    /**
     * Position of the ticked option, -1 for none. A row shows its tick from this when it is bound.
     */
    int checkedPosition = -1;
    Context context;

    private OnSelectedListener onSelectedListener;

    public NextBigAdapter(Context context, final List<NextBigOption> objects) {
        this.context = context;
        // The caller's list becomes the data source and is read directly by getCount and getView.
        nextBigOptions = objects;

    }

    @Override
    public int getCount() {
        return nextBigOptions.size();
    }

    @Override
    public Object getItem(int i) {
        return nextBigOptions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows stay enabled, unlike the user lists, though selection is driven by the image and
        // checkbox listeners.
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DealHolder holder;
        if (row == null) {
            LayoutInflater userInflater = LayoutInflater.from(context);
            row = userInflater.inflate(R.layout.nextbig_item, parent, false);
            // set view holder for later use
            holder = new DealHolder();
            holder.image = (ScaleImageView) row.findViewById(R.id.image);
            holder.checkbox = (CheckBox) row.findViewById(R.id.checkbox);
            holder.title = (TextView) row.findViewById(R.id.title);
            // Registered only here, so checkBoxes grows with inflated rows, not with positions.
            checkBoxes.add(holder.checkbox);
            // remember to store holder
            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }

        NextBigOption nextBigOption = nextBigOptions.get(position);

        // The loading placeholder shows until the option's image arrives.
        Picasso.with(context).load(nextBigOption.getImage()).placeholder(R.drawable.loading).into(holder.image);

        holder.title.setText(nextBigOption.getName());

        final DealHolder finalHolder = holder;
        // A reused row must not report to the listener of the option it showed before.
        holder.checkbox.setOnCheckedChangeListener(null);
        // Enabled options get a touchable, visible box ticked only when this position is
        // checkedPosition; disabled ones show their polled value instead.
        if(nextBigOption.isEnable()) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(position == checkedPosition);
        // Tapping the image unticks every other registered box, then toggles this one; each untick
        // fires that box's listener, which reports false and clears checkedPosition if it held
        // that box's bound position.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // only one option can be checked at a time
                for (int i = 0; i < checkBoxes.size(); i++) {
                    if (checkBoxes.get(i) != finalHolder.checkbox) {
                        CheckBox tempCheckbox = checkBoxes.get(i);
                        tempCheckbox.setChecked(false);
                        tempCheckbox.invalidate();
                    }
                }

                finalHolder.checkbox.setChecked(!finalHolder.checkbox.isChecked());
                finalHolder.checkbox.invalidate();
            }
        });
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Storing the position lets a recycled row restore its tick on rebind; unticking
                // another position leaves checkedPosition alone.
                if (isChecked) checkedPosition = position;
                else if (checkedPosition == position) checkedPosition = -1;
                // Called without a null check, so setOnSelectedListener must run before the first
                // tick.
                onSelectedListener.selected(isChecked, position);

            }
        });
        }else{
            // No listener is attached in this branch, so setting the polled state reports nothing.
            if(nextBigOption.isPolled()){
                holder.checkbox.setChecked(true);
            }else{
                holder.checkbox.setChecked(false);
            }
            holder.checkbox.setCanTouch(false);
        }
        return row;
    }

    /**
     * Unticks every box created so far; enabled rows' listeners then report false for their
     * positions and reset checkedPosition when it matches.
     */
    public void clear() {
        for (int i = 0; i < checkBoxes.size(); i++) {
            CheckBox tempCheckbox = checkBoxes.get(i);
            tempCheckbox.setChecked(false);
            tempCheckbox.invalidate();
        }
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;

    }


    /**
     * Views of one option row, kept in its tag.
     */
    static class DealHolder {
        ScaleImageView image;
        TextView title;
        CheckBox checkbox;
    }


    /**
     * Receives the new checked state and the position of the option that changed.
     */
    public interface OnSelectedListener {
        void selected(boolean checked, int position);
    }


}
