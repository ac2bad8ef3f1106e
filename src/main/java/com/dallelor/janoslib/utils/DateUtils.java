/*
 * Static helpers that turn the current time into millisecond values in the JVM's default time
 * zone, which is read once when the class loads. The start-of-day and time-in-day results subtract
 * or add getMillisIntoDay, which reads the hour, minute and second from a Calendar in that zone.
 * The start-of-hour and start-of-minute results instead round the raw epoch value down. Several
 * methods also print their result to standard output.
 */
package com.dallelor.janoslib.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils
{
	public static final long MILLIS_IN_SECOND = 1000;
	public static final long MILLIS_IN_MINUTE = 60000;
	public static final long MILLIS_IN_HOUR = 3600000;
	public static final long MILLIS_IN_DAY = 86400000;

	/**
	 * Captured at class load, so a later change to the JVM default zone does not affect any method
	 * here.
	 */
	private static final TimeZone _timezone = TimeZone.getDefault();

	public static TimeZone getTimezone()
	{
		return _timezone;
	}

	public static long getTimezoneOffset()
	{
		long timeZoneOffset;
		Calendar calendar = Calendar.getInstance(_timezone);

		// Asks the zone for its offset on today's date; the int cast is safe because
		// getMillisIntoDay never exceeds 86,399,000.
		timeZoneOffset = _timezone.getOffset(calendar.get(Calendar.ERA), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_WEEK), (int)getMillisIntoDay(calendar.getTimeInMillis()));

		return timeZoneOffset;
	}

	public static boolean isDaylightSavings()
	{
		return _timezone.inDaylightTime(new Date());
	}

	public static long getStartOfDay()
	{
		long now = System.currentTimeMillis();
		// Drops the milliseconds, then subtracts the time of day at the same instant.
		long startOfDay = now - (now % MILLIS_IN_SECOND) - getMillisIntoDay(now);

		System.out.println("startOfDay: " + new Date(startOfDay));

		return startOfDay;
	}

	public static long getStartOfHour()
	{
		// Rounds the epoch value down to a multiple of 3,600,000, which is an hour boundary in
		// UTC; each currentTimeMillis call reads the clock separately.
		long startOfHour = System.currentTimeMillis() - (System.currentTimeMillis() % MILLIS_IN_HOUR);

		System.out.println("startOfHour: " + new Date(startOfHour));

		return startOfHour;
	}

	public static long getStartOfMinute()
	{
		long startOfMinute = System.currentTimeMillis() - (System.currentTimeMillis() % MILLIS_IN_MINUTE);

		System.out.println("startOfMinute: " + new Date(startOfMinute));

		return startOfMinute;
	}

	public static long getMillisIntoDay()
	{
		return getMillisIntoDay(System.currentTimeMillis());
	}

	private static long getMillisIntoDay(long time)
	{
		long millisIntoDay;
		Calendar calendar = Calendar.getInstance(_timezone);
		calendar.setTimeInMillis(time);

		// Milliseconds are left out, so 13:05:07.450 gives 46,800,000 + 300,000 + 7,000 =
		// 47,107,000.
		millisIntoDay = (calendar.get(Calendar.HOUR_OF_DAY) * MILLIS_IN_HOUR) + (calendar.get(Calendar.MINUTE) * MILLIS_IN_MINUTE) + (calendar.get(Calendar.SECOND) * MILLIS_IN_SECOND);

		return millisIntoDay;
	}

	public static long getTimeInDay(int hour, int minute, int second)
	{
		long timeInDay;

		// For 8, 30, 0 this is 28,800,000 + 1,800,000 = 30,600,000, then today's start of day is
		// added to make an absolute time.
		timeInDay = (hour * MILLIS_IN_HOUR) + (minute * MILLIS_IN_MINUTE) + (second * MILLIS_IN_SECOND);
		System.out.println("timeInDay: " + timeInDay);
		timeInDay += getStartOfDay();
		System.out.println("timeInDay: " + timeInDay);

		return timeInDay;
	}
}
