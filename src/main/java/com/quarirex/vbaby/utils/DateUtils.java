package com.quarirex.vbaby.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    // 两条消息相隔这个时间内不再显示时间
    private static final long INTERVAL_IN_MILLISECONDS = 60 * 1000;

    /**
     * 消息的时间: 今天只显示时分, 昨天显示"昨天", 今年显示月日, 否则显示年月日
     */
    public static String getTimestampString(Context context, Date date) {
        // Yesterday comes from calendar arithmetic, so on 1 January it still matches 31 December
        // of the previous year.
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        boolean isYesterday = yesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
        String pattern;
        // A different year gives the full date unless the message is from yesterday, so "昨天" still
        // shows across New Year.
        if (now.get(Calendar.YEAR) != cal.get(Calendar.YEAR) && !isYesterday) {
            pattern = "yyyy年M月d日 HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (isYesterday) {
            pattern = "昨天 HH:mm";
        } else {
            pattern = "M月d日 HH:mm";
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 两个时间是否足够接近
     */
    public static boolean isCloseEnough(long time1, long time2) {
        // Strict comparison: exactly 60000 ms apart counts as not close.
        return Math.abs(time1 - time2) < INTERVAL_IN_MILLISECONDS;
    }

    /**
     * 按格式把日期字符串转为毫秒, 格式不对返回0
     */
    public static long dateToLong(String pattern, String date) {
        try {
            // Only a format mismatch returns 0, which is also what the epoch instant itself parses
            // to.
            return new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 按格式把毫秒转为日期字符串
     */
    public static String longToDate(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /**
     * 本月第一天, yyyy-MM-dd
     */
    public static String getFirDayOfThisMonth() {
        Calendar cal = Calendar.getInstance();
        // Only the day changes; the time of day is dropped by the date-only format.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }
}
