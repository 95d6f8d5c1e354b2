/*
 * Static helpers with no shared state; each call stands alone and touches only its arguments and
 * the main looper.
 */
package com.garsatix.kutou.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Pattern;

import retrofit.client.Header;

public class Utils {

    /**
     * The pattern is 1, then a digit from 3 to 9, then nine more digits, 11 in all; "13912345678"
     * matches and "12912345678" does not.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 在任意线程弹出 Toast
     */
    public static void threadAgnosticToast(final Context context, final String text, final int duration) {
        // On the main thread the toast shows at once; from any other thread it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }

    /**
     * 取响应头的值, 名称不区分大小写; 没有则返回 null
     */
    public static String getHeader(List<Header> headers, String name) {
        if (headers == null)
            return null;
        for (Header header : headers) {
            // A header with a null name does not match, because equalsIgnoreCase(null) returns
            // false.
            if (name.equalsIgnoreCase(header.getName()))
                return header.getValue();
        }
        return null;
    }

    /**
     * 中国大陆 11 位手机号
     */
    public static boolean isPhoneNum(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds the result: 3dp at density 1.5 is 4.5, which gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 把 ListView 的高度设为所有行的高度之和 (放在 ScrollView 中时使用)
     */
    public static void changeHeight2(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;
        // Once the list has a width, rows are measured at most that wide; before layout they take
        // their own width.
        int width = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row gets a fresh view, since no convertView is passed.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 100px with 2px dividers give 300 + 2 * 2 = 304; an empty adapter
        // gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * 两张图左右拼成一张, 高度取较高者
     */
    public static Bitmap combineImages(Bitmap left, Bitmap right) {
        // Example: 100x50 beside 80x70 makes a 180x70 image, with the right image starting at x =
        // 100.
        Bitmap result = Bitmap.createBitmap(left.getWidth() + right.getWidth(),
                Math.max(left.getHeight(), right.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(left, 0f, 0f, null);
        canvas.drawBitmap(right, left.getWidth(), 0f, null);
        return result;
    }
}
