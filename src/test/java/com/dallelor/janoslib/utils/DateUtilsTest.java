/*
 * Checks the day, hour and minute values of DateUtils against java.time. The default zone is set
 * away from UTC, so local midnight and UTC midnight differ.
 */
package com.dallelor.janoslib.utils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DateUtilsTest
{
    @BeforeAll
    static void useAZoneAwayFromUtc()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @Test
    void startOfDayIsLocalMidnightWheneverAsked() throws Exception
    {
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(midnight, DateUtils.getStartOfDay());
        // Sleeping past a second checks that the start of day stays the same value rather than
        // moving with the clock.
        Thread.sleep(1100);
        assertEquals(midnight, DateUtils.getStartOfDay());
        // 2:30 is 2.5 hours, and 2.5 × 3600000 = 9000000 ms after midnight.
        assertEquals(midnight + 9000000, DateUtils.getTimeInDay(2, 30, 0));
        assertEquals(LocalTime.now().toSecondOfDay() * 1000.0, DateUtils.getMillisIntoDay(), 1000.0);
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()), DateUtils.getTimezoneOffset());
    }

    @Test
    void hourAndMinuteStartOnTheirBoundaries()
    {
        long now = System.currentTimeMillis();
        long hour = DateUtils.getStartOfHour();
        long minute = DateUtils.getStartOfMinute();
        // The hour and minute starts must be exact multiples of their length in epoch
        // milliseconds, with now falling less than one length after them.
        assertTrue(hour % DateUtils.MILLIS_IN_HOUR == 0 && hour <= now && now - hour < DateUtils.MILLIS_IN_HOUR);
        assertTrue(minute % DateUtils.MILLIS_IN_MINUTE == 0 && minute <= now && now - minute < DateUtils.MILLIS_IN_MINUTE);
    }
}
