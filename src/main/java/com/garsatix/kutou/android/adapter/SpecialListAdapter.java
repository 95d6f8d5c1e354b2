/*
 * Shows Special entries as rows with an image, a description and a caption that changes over time.
 * When a row is first inflated it gets its own Timer. That timer runs on a background thread and
 * posts the next caption index to a Handler, which sets the text on the thread that built the row.
 * Recycled rows keep their timer and only rebind the image and description. Every timer is kept in
 * timers so that cancelTimers can stop them.
 */
package com.garsatix.kutou.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.domain.Special;
import com.garsatix.kutou.android.widget.RotateTextView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SpecialListAdapter extends BaseAdapter {

    List<Special> datas;
    private Context context;

    /**
     * Four fixed captions that every row cycles through, read by each row's timer task and
     * handler.
     */
    List<String> comments = Lists.newArrayList();
    /**
     * Every row's caption timer, so that cancelTimers can stop them all.
     */
    List<Timer> timers = Lists.newArrayList();

    public SpecialListAdapter(Context context, List<Special> objects) {
        this.context = context;
        datas = objects;
        comments.add("不撒大概");
        comments.add("我姐夫工具");
        comments.add("爱建股份推荐");
        comments.add("安师大");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final Special special = datas.get(position);

        DealHolder holder;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.special_item, parent, false);
            holder = new DealHolder();

            holder.image = (ImageView) row.findViewById(R.id.image);
            holder.des = (TextView) row.findViewById(R.id.des);
            holder.comment = (RotateTextView) row.findViewById(R.id.comment);

            // A timer is made only for newly inflated rows, so the number of timers follows the
            // number of row views, not the number of entries.
            holder.timer = new Timer();
            timers.add(holder.timer);
            holder.num = 0;

            final DealHolder finalHolder = holder;
            holder.task = new TimerTask() {
                @Override
                public void run() {
                    // The index travels in Message.what, because run executes on the Timer's
                    // thread and must not touch the view directly.
                    finalHolder.handler.obtainMessage(finalHolder.num).sendToTarget();
                    finalHolder.num++;
                    // The index wraps back to 0 after the last caption, so it runs 0, 1, 2, 3, 0
                    // and so on.
                    if (finalHolder.num >= comments.size()) {
                        finalHolder.num = 0;
                    }
                }
            };

            // A Handler made without a Looper binds to the current thread's looper, here the
            // thread running getView, so handleMessage sets the text there.
            holder.handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    finalHolder.comment.setText(comments.get(msg.what));
                }
            };

            Random random = new Random();
            // The first tick comes after 500 to 1499 ms (nextInt(1000) is 0 to 999, plus 500),
            // which offsets the rows from one another; after that each row ticks every 4000 ms.
            holder.timer.schedule(holder.task, random.nextInt(1000) + 500, 4000);

            row.setTag(holder);
        } else {
            holder = (DealHolder) row.getTag();
        }

        Picasso.with(context).load(special.getImage()).into(holder.image);
        holder.des.setText(special.getDes());

        return row;
    }

    /**
     * Stops every row's caption timer. The list's screen calls it when its views are destroyed.
     */
    public void cancelTimers() {
        // A cancelled Timer drops its scheduled task and cannot be scheduled again, so captions
        // stop changing for good.
        for (Timer timer : timers) {
            timer.cancel();
        }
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
        return position;
    }

    class DealHolder {
        ImageView image;
        TextView des;
        RotateTextView comment;

        Timer timer;
        TimerTask task;
        Handler handler;
        int num;

    }
}
