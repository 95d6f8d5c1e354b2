/*
 * Formats a past time as a short Chinese phrase relative to now.
 */
package com.garsatix.kutou.android.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RelativeDateFormat {

    private static final long ONE_MINUTE = 60000L;
    private static final long ONE_HOUR = 3600000L;

    /**
     * 刚刚 / N分钟前 / N小时前 (今天) / 昨天 / 更早的日期带时分
     */
    public static String format(Date date, boolean withTime) {
        if (date == null)
            return "";
        // A future date gives a negative delta, and so "刚刚".
        long delta = System.currentTimeMillis() - date.getTime();
        if (delta < ONE_MINUTE)
            return "刚刚";
        if (delta < ONE_HOUR)
            return delta / ONE_MINUTE + "分钟前";
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Hours are shown only for dates after local midnight; 90 minutes ago but before midnight
        // falls through to "昨天".
        if (date.getTime() >= today.getTimeInMillis())
            return delta / ONE_HOUR + "小时前";
        if (date.getTime() >= today.getTimeInMillis() - 24 * ONE_HOUR)
            return "昨天";
        // Anything before yesterday's midnight shows the full date and time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
}
