package com.dorderio.parent.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期显示帮助类
 */
public class DateHelper {
    /**
     * 转为易读的时间：今天只显示时间，昨天显示"昨天"，今年内显示月日，更早显示年月日。
     *
     * @param date        时间，为空时返回空串
     * @param showTime    今天以外的日期是否也显示时分
     * @param showSeconds 时间是否显示到秒
     */
    public static String HumanDate(Date date, boolean showTime, boolean showSeconds) {
        if (date == null) return "";
        String timePattern = showSeconds ? "HH:mm:ss" : "HH:mm";
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String time = new SimpleDateFormat(timePattern).format(date);
        if (isSameDay(now, cal)) {
            return time;
        }
        String day;
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(yesterday, cal)) {
            day = "昨天";
        } else if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
            day = new SimpleDateFormat("MM-dd").format(date);
        } else {
            day = new SimpleDateFormat("yyyy-MM-dd").format(date);
        }
        return showTime ? day + " " + time : day;
    }

    public static String HumanDate(Date date, boolean showTime) {
        return HumanDate(date, showTime, false);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
