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
	 * Created once when the class loads; nothing here sets its time, so the fields read from it
	 * stay at that instant.
	 */
	private static final Calendar _calendar = Calendar.getInstance();
	private static final TimeZone _timezone = _calendar.getTimeZone();

	public static TimeZone getTimezone()
	{
		return _timezone;
	}

	public static long getTimezoneOffset()
	{
		long timeZoneOffset;

		// The millis of the day are always below 86,400,000, so the int cast cannot overflow.
		timeZoneOffset = _timezone.getOffset(_calendar.get(Calendar.ERA), _calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH), _calendar.get(Calendar.DAY_OF_MONTH), _calendar.get(Calendar.DAY_OF_WEEK), (int)getMillisIntoDay());

		return timeZoneOffset;
	}

	public static boolean isDaylightSavings()
	{
		return _timezone.inDaylightTime(_calendar.getTime());
	}

	public static long getStartOfDay()
	{
		long now = System.currentTimeMillis();
		// Rounds up to the next whole second, then subtracts the time of day. For example, now %
		// 1000 = 250 adds 750. On an exact second it adds a full 1000.
		long startOfDay = now + (MILLIS_IN_SECOND - (now % MILLIS_IN_SECOND)) - getMillisIntoDay();

		System.out.println("startOfDay: " + new Date(startOfDay));

		return startOfDay;
	}

	public static long getStartOfHour()
	{
		// Truncates epoch millis to the UTC hour. For example, 3,725,000 minus 125,000 gives
		// 3,600,000.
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
		long millisIntoDay;

		// Milliseconds are not counted. For example, 13:05:07 gives 46,800,000 + 300,000 + 7,000 =
		// 46,807,000.
		millisIntoDay = (_calendar.get(Calendar.HOUR_OF_DAY) * MILLIS_IN_HOUR) + (_calendar.get(Calendar.MINUTE) * MILLIS_IN_MINUTE) + (_calendar.get(Calendar.SECOND) * MILLIS_IN_SECOND);

		return millisIntoDay;
	}

	public static long getTimeInDay(int hour, int minute, int second)
	{
		long timeInDay;

		// For example, 2:30:00 gives 7,200,000 + 1,800,000 = 9,000,000, which is then added to the
		// start of the day.
		timeInDay = (hour * MILLIS_IN_HOUR) + (minute * MILLIS_IN_MINUTE) + (second * MILLIS_IN_SECOND);
		System.out.println("timeInDay: " + timeInDay);
		timeInDay += getStartOfDay();
		System.out.println("timeInDay: " + timeInDay);

		return timeInDay;
	}
}
