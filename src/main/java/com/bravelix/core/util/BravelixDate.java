package com.bravelix.core.util;

import com.atlassian.confluence.core.TimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

// Day arithmetic works on copies: the Calendars handed in are left as they are.
// Without a time zone, the server's default zone is used.
public class BravelixDate {
	protected static final String DATE_FORMAT = "yyyy-MM-dd";
	protected static final String DATE_TIME_FORMAT = "MMM d, yyyy h:mm a";
	protected static final String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	public static Calendar addDays(Calendar calendar, int days) {
		Calendar result = (Calendar) calendar.clone();
		result.add(Calendar.DAY_OF_MONTH, days);
		return result;
	}

	// Midnight at the start of the calendar's day
	public static Calendar dateOnly(Calendar calendar) {
		Calendar result = (Calendar) calendar.clone();
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	public static String formatDateTime(Date date, TimeZone timeZone) {
		return formatDateTime(date, timeZone, DATE_TIME_FORMAT, true);
	}

	// inTimeZone false formats in the server's default zone instead of timeZone
	public static String formatDateTime(Date date, TimeZone timeZone, String pattern, boolean inTimeZone) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(inTimeZone ? javaTimeZone(timeZone) : java.util.TimeZone.getDefault());
		return format.format(date);
	}

	// ISO 8601 in UTC, e.g. 2030-01-15T09:00:00Z
	public static String formatISODateTime(Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_TIME_FORMAT);
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static Calendar getFirstDayOfMonth(Calendar calendar) {
		Calendar result = dateOnly(calendar);
		result.set(Calendar.DAY_OF_MONTH, 1);
		return result;
	}

	public static Calendar getFirstDayOfMonthAfter(Calendar calendar) {
		Calendar result = getFirstDayOfMonth(calendar);
		result.add(Calendar.MONTH, 1);
		return result;
	}

	public static Calendar getFirstDayOfNextMonth() {
		return getFirstDayOfMonthAfter(getToday());
	}

	public static Calendar getFirstDayOfThisMonth() {
		return getFirstDayOfMonth(getToday());
	}

	public static Calendar getFirstDayOfThisMonth(TimeZone timeZone) {
		return getFirstDayOfMonth(today(javaTimeZone(timeZone)));
	}

	// The Sunday on or before the calendar's day
	public static Calendar getFirstDayOfWeek(Calendar calendar) {
		Calendar result = dateOnly(calendar);
		result.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - result.get(Calendar.DAY_OF_WEEK));
		return result;
	}

	public static Calendar getLastDayOfLastMonth() {
		return addDays(getFirstDayOfThisMonth(), -1);
	}

	public static Calendar getLastDayOfMonth(Calendar calendar) {
		Calendar result = dateOnly(calendar);
		result.set(Calendar.DAY_OF_MONTH, result.getActualMaximum(Calendar.DAY_OF_MONTH));
		return result;
	}

	public static Calendar getLastDayOfThisMonth() {
		return getLastDayOfMonth(getToday());
	}

	// The Saturday on or after the calendar's day
	public static Calendar getLastDayOfWeek(Calendar calendar) {
		Calendar result = dateOnly(calendar);
		result.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - result.get(Calendar.DAY_OF_WEEK));
		return result;
	}

	// Today at midnight
	public static Calendar getToday() {
		return today(java.util.TimeZone.getDefault());
	}

	// On or after tomorrow's midnight
	public static boolean isAfterToday(Date date) {
		return (date != null) && !date.before(addDays(getToday(), 1).getTime());
	}

	public static boolean isBeforeToday(Date date) {
		return (date != null) && date.before(getToday().getTime());
	}

	public static boolean isToday(Date date) {
		return (date != null) && !isBeforeToday(date) && !isAfterToday(date);
	}

	public static boolean isWeekend(Date date) {
		if (date == null) {
			return false;
		}
		int dayOfWeek = toCalendar(date).get(Calendar.DAY_OF_WEEK);
		return (dayOfWeek == Calendar.SATURDAY) || (dayOfWeek == Calendar.SUNDAY);
	}

	public static DateTime joda(Date date) {
		return (date == null) ? null : new DateTime(date, DateTimeZone.getDefault());
	}

	public static DateTime joda(Date date, TimeZone timeZone) {
		return (date == null) ? null : new DateTime(date, DateTimeZone.forTimeZone(javaTimeZone(timeZone)));
	}

	// A yyyy-MM-dd date: midnight of that day in the time zone
	public static Date parseDate(String value, TimeZone timeZone) throws ParseException {
		return parseDate(DATE_FORMAT, value, timeZone);
	}

	public static Date parseDate(String pattern, String value, TimeZone timeZone) throws ParseException {
		if (value == null) {
			throw new ParseException("No date to parse", 0);
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		format.setTimeZone(javaTimeZone(timeZone));
		return format.parse(value);
	}

	public static Calendar toCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	protected static java.util.TimeZone javaTimeZone(TimeZone timeZone) {
		return ((timeZone == null) || (timeZone.getWrappedTimeZone() == null))
				? java.util.TimeZone.getDefault()
				: timeZone.getWrappedTimeZone();
	}

	protected static Calendar today(java.util.TimeZone timeZone) {
		return dateOnly(Calendar.getInstance(timeZone));
	}
}
