package com.sellaza.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date, time and size helpers. Texts are formatted in Chinese.
 */
public class DateUtil {

    /** Start hours of the forecast slots of a day. */
    private static final int[] slotHours = { 8, 11, 18 };

    public static boolean dayFlag;

    public static float dipToPixels(Context context, float dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }

    public static String formatTime(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * "今日" for today, "明天" for tomorrow, "" for any other day.
     */
    public static String relativeDayLabel(Calendar day) {
        Calendar c = Calendar.getInstance();
        for (String label : new String[] { "今日", "明天" }) {
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return label;
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return "";
    }

    /**
     * Calendar.SUNDAY (1) gives "日", Calendar.MONDAY (2) "一" and so on.
     */
    public static String weekdayChinese(int dayOfWeek) {
        return String.valueOf("日一二三四五六".charAt(dayOfWeek - 1));
    }

    public static String formatDateLabel(long millis) {
        return formatTime("M/d", millis);
    }

    /**
     * True when savedTime lies before the start of the latest forecast slot (8:00, 11:00 or 18:00)
     * at or before now, so the saved record is stale. Before 8:00 that slot is yesterday's 18:00.
     */
    public static boolean isBeforeTimeSlot(long now, long savedTime) {
        Calendar slot = Calendar.getInstance();
        slot.setTimeInMillis(now);
        int hour = slot.get(Calendar.HOUR_OF_DAY);
        int start = slotHours[slotHours.length - 1];
        if (hour < slotHours[0]) {
            slot.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            for (int h : slotHours) {
                if (h <= hour) {
                    start = h;
                }
            }
        }
        slot.set(Calendar.HOUR_OF_DAY, start);
        slot.set(Calendar.MINUTE, 0);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        return savedTime < slot.getTimeInMillis();
    }
}
