/*
 * Converts between millisecond timestamps and formatted date strings, falling back to "yyyy-MM-dd
 * HH:mm:ss" when no pattern is given, and builds chat-style labels from them. formatDate and
 * formatDate2 parse a seconds-level time string, then compare its calendar day with today,
 * yesterday and the day before, all rendered in the device's default time zone. getBeforeWeek
 * describes a Monday-to-Sunday week offset from the current date.
 */
package com.telnono.potato.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * 将时间戳转换为时间
     */
    public static String timeStamp2Date(long timeStamp, String formats) {
        if (formats == null || formats.isEmpty()) {
            formats = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(formats);
        return sdf.format(new Date(timeStamp));
    }

    /**
     * 将时间转换为时间戳
     */
    public static long date2TimeStamp(String data, String formats) {
        try {
            if (formats == null || formats.isEmpty()) {
                formats = "yyyy-MM-dd HH:mm:ss";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(formats);
            // A parse failure, or a null data string, is caught here and yields 0.
            return sdf.parse(data).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 将时间转换为时间
     */
    public static String date2Date(String data, String formats) {
        // The input must be in the default pattern, because null is passed as its format.
        return timeStamp2Date(date2TimeStamp(data, null), formats);
    }

    public static String formatDate(String date) {
        if (date == null) {
            return "";
        }
        // Dropping ".0" removes a fractional-second suffix, so the string fits the seconds-level
        // pattern.
        long currentTime = date2TimeStamp(date.replace(".0", ""), "yyyy-MM-dd HH:mm:ss");
        //发送消息时间处理
        String sendMessageTime = timeStamp2Date(currentTime, "yyyy-MM-dd");
        String sendMessageYear = timeStamp2Date(currentTime, "yyyy");

        String now = timeStamp2Date(System.currentTimeMillis(), "yyyy-MM-dd");
        String currentYear = timeStamp2Date(System.currentTimeMillis(), "yyyy");

        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so on the first of a month "yesterday" is
        // the last day of the month before.
        calendar.add(Calendar.DATE, -1);
        String yesterday = timeStamp2Date(calendar.getTimeInMillis(), "yyyy-MM-dd");

        Calendar calendarBefore = Calendar.getInstance();
        calendarBefore.add(Calendar.DATE, -2);
        String receiveBeforeMessageTime = timeStamp2Date(calendarBefore.getTimeInMillis(), "yyyy-MM-dd");

        // Days are compared as yyyy-MM-dd strings, so a time from today shows its clock time, such
        // as 09:05, and anything older than two days falls through to the year check.
        if (sendMessageTime.equals(now)) { // 今天
            return timeStamp2Date(currentTime, "HH:mm");
        } else if (sendMessageTime.equals(yesterday)) { //昨天
            return "昨天";
        } else if (sendMessageTime.equals(receiveBeforeMessageTime)) { // 前天
            return "前天";
        } else { // 当前年的其他日子
            if (sendMessageYear.equals(currentYear)) { // 同一年
                return timeStamp2Date(currentTime, "MM月dd日");
            } else { // 不是同一年
                return timeStamp2Date(currentTime, "yyyy年MM月dd日");
            }
        }
    }
    public static String formatDate2(String date) {
        if (date == null) {
            return "";
        }
        long currentTime = date2TimeStamp(date.replace(".0", ""), "yyyy-MM-dd HH:mm:ss");
        //发送消息时间处理
        String sendMessageTime = timeStamp2Date(currentTime, "yyyy-MM-dd");
        String sendMessageYear = timeStamp2Date(currentTime, "yyyy");

        String now = timeStamp2Date(System.currentTimeMillis(), "yyyy-MM-dd");
        String currentYear = timeStamp2Date(System.currentTimeMillis(), "yyyy");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        String yesterday = timeStamp2Date(calendar.getTimeInMillis(), "yyyy-MM-dd");

        Calendar calendarBefore = Calendar.getInstance();
        calendarBefore.add(Calendar.DATE, -2);
        String receiveBeforeMessageTime = timeStamp2Date(calendarBefore.getTimeInMillis(), "yyyy-MM-dd");

        // Uses the same day buckets as formatDate, except that today yields the label 今天 instead
        // of the clock time.
        if (sendMessageTime.equals(now)) { // 今天
            return "今天";
        } else if (sendMessageTime.equals(yesterday)) { //昨天
            return "昨天";
        } else if (sendMessageTime.equals(receiveBeforeMessageTime)) { // 前天
            return "前天";
        } else { // 当前年的其他日子
            if (sendMessageYear.equals(currentYear)) { // 同一年
                return timeStamp2Date(currentTime, "MM月dd日");
            } else { // 不是同一年
                return timeStamp2Date(currentTime, "yyyy年MM月dd日");
            }
        }
    }

    // 获取前面第几周
    public static String getBeforeWeek(int weekNum) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // With Monday as the first day, the DAY_OF_WEEK sets below stay within one
        // Monday-to-Sunday week.
        cal.setFirstDayOfWeek(java.util.Calendar.MONDAY);

        // weekNum counts weeks from now: 0 is the current week, -1 the one before, and a positive
        // value a later week.
        cal.add(Calendar.DAY_OF_MONTH, weekNum * 7);

        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);// 获取周一
        Date monday = cal.getTime();
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SUNDAY);
        Date sunday = cal.getTime();
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");

        String startTime = s.format(monday) + " 00:00:00";
        String endTime = s.format(sunday) + " 23:59:59";
        cal.setTime(monday);
        int currentWeek = cal.get(java.util.Calendar.WEEK_OF_YEAR);
        // For weekNum 0 the result is the current Monday at 00:00:00, then that week's Sunday at
        // 23:59:59, then the WEEK_OF_YEAR of that Monday, joined by slashes.
        return startTime + "/" + endTime + "/" + currentWeek;
    }


    public static String formatOfflineDataTime(long stampTS) {
        return timeStamp2Date(stampTS, "HH:mm:ss");
    }

}
