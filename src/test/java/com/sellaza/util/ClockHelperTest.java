/*
 * Checks ClockHelper's lunar date on three known dates at local noon, and that the instance
 * pattern prefix is today's lunar date wrapped in single quotes.
 */
package com.sellaza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ClockHelperTest {

    private static long noon(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Noon keeps the date clear of midnight and time-zone edges; months are zero-based
        // Calendar constants, and milliseconds keep whatever value the current time had.
        c.set(year, month, day, 12, 0, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void readsLunarMonthAndDay() {
        // Spring Festival 2024, Mid-Autumn 2024, first day of the leap sixth month of 2025
        assertEquals("正月初一", ClockHelper.getLunarDate(noon(2024, Calendar.FEBRUARY, 10)));
        assertEquals("八月十五", ClockHelper.getLunarDate(noon(2024, Calendar.SEPTEMBER, 17)));
        // A leap month is written with a leading 闰.
        assertEquals("闰六月初一", ClockHelper.getLunarDate(noon(2025, Calendar.JULY, 25)));
        assertEquals("'" + new ClockHelper().getLunarDate() + "'", new ClockHelper().getPatternPrefix());
    }
}
