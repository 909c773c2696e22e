/*
 * Checks DateUtil's staleness rule against the update slots and its relative day labels. at()
 * builds local times in December 2026 with seconds and milliseconds zeroed, so comparisons at slot
 * boundaries are exact.
 */
package com.sellaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class DateUtilTest {

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, day, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void recordIsStaleOnlyWhenSavedBeforeTheLatestSlotStart() {
        // at 11:30 the latest slot started at 11:00
        assertTrue(DateUtil.isBeforeTimeSlot(at(16, 11, 30), at(16, 10, 59)));
        // Saved exactly at the slot start is not stale: the boundary belongs to the new slot.
        assertFalse(DateUtil.isBeforeTimeSlot(at(16, 11, 30), at(16, 11, 0)));
        // at 8:00 sharp the 8:00 slot has started
        assertTrue(DateUtil.isBeforeTimeSlot(at(16, 8, 0), at(16, 7, 59)));
        // before 8:00 the latest slot is yesterday's 18:00
        assertFalse(DateUtil.isBeforeTimeSlot(at(16, 7, 0), at(15, 18, 30)));
        // Before 8:00 the latest slot is yesterday's 18:00, so 18:30 counts as current and 17:59
        // as stale.
        assertTrue(DateUtil.isBeforeTimeSlot(at(16, 7, 0), at(15, 17, 59)));
        // after 18:00
        assertTrue(DateUtil.isBeforeTimeSlot(at(16, 23, 0), at(16, 17, 0)));
    }

    @Test
    public void labelsTodayAndTomorrowOnly() {
        Calendar day = Calendar.getInstance();
        // Labels are relative to the current day; the day after tomorrow gets an empty string.
        assertEquals("今日", DateUtil.relativeDayLabel(day));
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("明天", DateUtil.relativeDayLabel(day));
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("", DateUtil.relativeDayLabel(day));
        // Takes Calendar's day constants, from Sunday (1) to Saturday (7).
        assertEquals("日", DateUtil.weekdayChinese(Calendar.SUNDAY));
        assertEquals("六", DateUtil.weekdayChinese(Calendar.SATURDAY));
    }
}
