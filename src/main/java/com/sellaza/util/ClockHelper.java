package com.sellaza.util;

import android.icu.util.ChineseCalendar;

/**
 * Chinese lunar date of the clock line and the widgets, read from the platform's ChineseCalendar.
 */
public class ClockHelper {
    private static final String[] monthNames = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
    private static final String[] tens = { "初", "十", "廿" };
    private static final String[] units = { "十", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

    /**
     * Today's lunar month and day, e.g. 冬月初七 or 闰六月十五.
     */
    public String getLunarDate() {
        return getLunarDate(System.currentTimeMillis());
    }

    static String getLunarDate(long millis) {
        ChineseCalendar cal = new ChineseCalendar();
        cal.setTimeInMillis(millis);
        int day = cal.get(ChineseCalendar.DAY_OF_MONTH);
        // 10, 20 and 30 read 初十, 二十 and 三十; the rest take their tens prefix.
        String dayName = day == 20 ? "二十" : day == 30 ? "三十" : tens[(day - 1) / 10] + units[day % 10];
        return (cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "")
                + monthNames[cal.get(ChineseCalendar.MONTH)] + "月" + dayName;
    }

    /**
     * The lunar date quoted, so it can lead a SimpleDateFormat pattern.
     */
    public String getPatternPrefix() {
        return "'" + getLunarDate() + "'";
    }
}
