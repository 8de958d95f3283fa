/*
 * Converts between Date, strings and epoch counts, and tests whether text looks like a date or a
 * time. Fixed-pattern conversions reuse per-thread SimpleDateFormat instances, while
 * custom-pattern methods build a fresh format on each call. formatTo describes how long ago a date
 * was, choosing localized wording by the elapsed time.
 */
package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.common.i18n.Messages;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class DateUtils {
    public static final String DATE_TO_STRING_DETAIAL_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_TO_STRING_DETAIAL_PATTERN_2 = "yyyy/MM/dd HH:mm:ss";
    public static final String DATE_TO_STRING_SHORT_PATTERN = "yyyy-MM-dd";
    public static final String DATE_TO_STRING_SHORT_PATTERN_2 = "yyyy/MM/dd";

    /**
     * 把date转换成自定义格式的日期
     *
     * @param source
     * @param pattern : yyyy-MM-dd
     * @return
     */
    public static String DateToString(Date source, String pattern) {
        // A new format is built on each call, so any pattern works and nothing is shared; an
        // invalid pattern throws IllegalArgumentException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(source);
    }

    /**
     * One yyyy-MM-dd format per thread, made on that thread's first get(). SimpleDateFormat keeps
     * parse state, so a single instance cannot serve several threads at once.
     */
    private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>(){
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    /**
     * The same per-thread scheme, for date plus time; it is used by DateTimeToString and
     * stringToDateTime.
     */
    private static final ThreadLocal<DateFormat> dateTimeFormat = new ThreadLocal<DateFormat>(){
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    /**
     * 把date转换成格式为：yyyy-MM-dd的日期
     *
     * @param date
     * @return
     */
    public static String DateToString(Date date) {
        return dateFormat.get().format(date);
    }

    public static String DateTimeToString(Date date) {
        return dateTimeFormat.get().format(date);
    }

    /**
     * 把string转换成格式为：yyyy-MM-dd的日期
     *
     * @param source
     * @return
     * @throws ParseException
     */
    public static Date stringToDate(String source) throws ParseException {
        // The format is lenient by default, so out-of-range fields roll over: 2020-02-30 gives 1
        // March 2020. Any text after a matched date is ignored.
        return dateFormat.get().parse(source);
    }

    public static Date stringToDateTime(String source) throws ParseException {
        return dateTimeFormat.get().parse(source);
    }

    /**
     * 把long类型的秒值转换成自定义格式的日期
     *
     * @param source
     * @param pattern
     * @return
     */
    public static String timeStampToString(long source, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // source is in seconds, so 86400 becomes 86,400,000 ms, one day after the epoch, rendered
        // in the JVM's default time zone.
        Date date = new Date(source * 1000L);
        return simpleDateFormat.format(date);
    }

    /*
     * 获取秒数
     *
     */
    public static long dateToTimeStamp(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        // Integer division truncates toward zero: 1999 ms gives 1, and -1999 ms gives -1.
        return timestamp.getTime() / 1000;
    }

    /*
     * 获取分钟数
     *
     */
    public static long dateToMin(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        return timestamp.getTime() / 1000 / 60;
    }

    /*
     * 获取小时数
     *
     */
    public static long dateToHour(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        return timestamp.getTime() / 1000 / 60 / 60;
    }

    /*
     * 获取天数
     *
     */
    public static long dateToDay(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        return timestamp.getTime() / 1000 / 60 / 60 / 24;
    }

    /*
     * 获取月数,假设每月30天
     *
     */
    public static long dateToMonth(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        // 45 days' worth of milliseconds gives 1, and 60 days gives 2.
        return timestamp.getTime() / 1000 / 60 / 60 / 24 / 30;
    }

    /*
     * 获取年数,假设每年12个月，每月30天
     *
     */
    public static long dateToYear(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        return timestamp.getTime() / 1000 / 60 / 60 / 24 / 30 / 12;
    }


    public static String formatTo(Date date) {
        String result = "";

        // This is negative when date lies in the future, which falls through to the last branch.
        long time = (new Date()).getTime() - date.getTime();

        // Dates more than 360 days back show the full year, month and day. Each test compares a
        // double ratio with > 1, so a span exactly at a threshold drops to the next branch.
        if (time / ((double) 12 * 30 * 24 * 60 * 60 * 1000) > 1) {//1年前
            String v = DateToString(date, "MM");
            String vd = DateToString(date, "dd");
            return DateToString(date, "yyyy") + Messages.getMLS("year","年",Messages.ProjectName.QING_DATA) + Long.valueOf(v) + Messages.getMLS("month","月",Messages.ProjectName.QING_DATA) + Long.valueOf(vd) + Messages.getMLS("day","日",Messages.ProjectName.QING_DATA);
        } else if (time / ((double) 30 * 24 * 60 * 60 * 1000) > 1 || time / ((double) 24 * 60 * 60 * 1000) > 1) {//1天前
            String v = DateToString(date, "MM");
            String vd = DateToString(date, "dd");
            return Long.valueOf(v) + Messages.getMLS("month","月",Messages.ProjectName.QING_DATA) + Long.valueOf(vd) + Messages.getMLS("day","日",Messages.ProjectName.QING_DATA);
        } else if (time / ((double) 60 * 60 * 1000) > 1) {
            // Whole hours come from long division: 3 h 20 min is 12,000,000 ms, giving 3. Exactly
            // one hour shows as 60 minutes.
            return (time / ((long) 60 * 60 * 1000)) + Messages.getMLS("hourBefore","小时前",Messages.ProjectName.QING_DATA);
        } else if (time / ((double) 60 * 1000) > 1) {
            return (time / ((long) 60 * 1000)) + Messages.getMLS("minuteBefore","分前",Messages.ProjectName.QING_DATA);
        } else {
            // This branch is also taken for spans up to exactly one minute and for future dates.
            return Messages.getMLS("1minuteBefore","1分钟前",Messages.ProjectName.QING_DATA);
        }
    }

    /**
     * 把string转换成自定义格式的日期
     *
     * @param source
     * @param pattern
     * @return
     * @throws ParseException
     */
    public static Date stringToDate(String source, String pattern) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.parse(source);
    }

    public static boolean tryToDate(String source) {
        boolean ok = true;
        SimpleDateFormat simpleDateFormat = null;
        // A slash anywhere picks the slash pattern and anything else picks the dash one; source
        // must not be null.
        if(source.contains("/")){
            simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        }
        else{
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        try {
            // Only a ParseException counts as failure, so '2020-13-01' or '2020-01-01x' still
            // returns true.
            simpleDateFormat.parse(source);
        } catch (ParseException e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Hours run 0-23 and minutes and seconds 0-59, each with one or two digits. '7:5:9' and
     * '23:59:59' match; '24:00:00' does not.
     */
    private static Pattern timePattern = Pattern.compile("^((20|21|22|23|[0-1]?\\d):[0-5]?\\d:[0-5]?\\d)$");

    //"00:00:00"
    public static boolean tryToTime(String source) {
        boolean ok = true;
        if(!timePattern.matcher(source).matches()){
            ok = false;
        }
        return ok;
    }

    /**
     * 获取当前时间并进行格式化
     *
     * @param pattern
     * @return
     */
    public static String currentFormatDate(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(new Date());
    }

    /**
     * 获取当前时间戳
     *
     * @return
     */
    public static long currentTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }
}
