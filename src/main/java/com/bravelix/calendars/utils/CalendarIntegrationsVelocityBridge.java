/*
 * Gives Velocity templates instance methods for date arithmetic, formatting and truncation, each
 * delegating to BravelixDate, Formatter or GoogleEventUtils. Most date helpers first pass through
 * dateOnly, so the results are computed from the start of the given day.
 */
package com.bravelix.calendars.utils;

import com.atlassian.confluence.core.TimeZone;
import com.bravelix.calendars.google.model.GoogleEventUtils;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixDate;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class CalendarIntegrationsVelocityBridge {

	public String cleanDescription(String description) {
		return GoogleEventUtils.cleanDescription(description, -1);
	}	
	public String cleanDescription(String description, int truncateLength) {
		return GoogleEventUtils.cleanDescription(description, truncateLength);
	}
	public Date dateAfter(Date date) {
		// Because dateOnly strips the time first, the result is the start of the following day
		// rather than exactly 24 hours later.
		return BravelixDate.addDays(dateOnly(date), 1).getTime();
	}
	public Date dateBefore(Date date) {
		return BravelixDate.addDays(dateOnly(date), -1).getTime();
	}
	public Calendar dateOnly(Date date) {
		return BravelixDate.dateOnly(BravelixDate.toCalendar(date));
	}
	public int dayOfMonth(Calendar calendar) {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	public int dayOfWeek(Calendar calendar) {
		return calendar.get(Calendar.DAY_OF_WEEK);
	}	
	/**
	 * For all day events, the end time is midnight, which is in the next day, 
	 * and so start and end are out of order.
	 * If the end time of the event is midnight, adjust it -1 seconds
	 * to the previous day.
	 */
	public DateTime adjustAllDayEnd(DateTime endJodaDate) {
		// The h:mmaa pattern prints midnight as 12:00AM and noon as 12:00PM, so only midnight
		// matches; for example, an end of 00:00 becomes 23:59:59 on the previous day.
		if (endJodaDate.toString("h:mmaa").equals("12:00AM")) {
			return endJodaDate.minusSeconds(1);
		} else {
			return endJodaDate;
		}		
	}	
	public Date firstDayOfMonth(Date date) {
		return BravelixDate.getFirstDayOfMonth(dateOnly(date)).getTime();
	}
	public Date firstDayOfMonthAfter(Date date) {
		return BravelixDate.getFirstDayOfMonthAfter(dateOnly(date)).getTime();
	}
	public String format(Date date, String format) {
		// The time zone comes from the current Confluence user, so two users can see different
		// text for the same date.
		return Formatter.format(date, Confluence.getUserTimeZone(), format);
	}
	public String format(Date date, TimeZone confluenceTimeZone, String format) {
		return Formatter.format(date, confluenceTimeZone, format);
	}

	/**
	 * These four helpers take no argument and work from the current date, not from a passed value.
	 */
	public Date getFirstDayOfNextMonth() {
		return BravelixDate.getFirstDayOfNextMonth().getTime();
	}
	public Date getFirstDayOfThisMonth() {
		return BravelixDate.getFirstDayOfThisMonth().getTime();
	}
	public Date getLastDayOfLastMonth() {
		return BravelixDate.getLastDayOfLastMonth().getTime();
	}
	public Date getLastDayOfThisMonth() {
		return BravelixDate.getLastDayOfThisMonth().getTime();
	}	

	public boolean isAfterToday(Date d) {
		return BravelixDate.isAfterToday(d);
	}
	public boolean isBeforeToday(Date d) {
		return BravelixDate.isBeforeToday(d);
	}
	public boolean isToday(Date d) {
		return BravelixDate.isToday(d);
	}
	public boolean isWeekend(Date d) {
		return BravelixDate.isWeekend(d);
	}
	public DateTime joda(Date date) {
		return BravelixDate.joda(date);
	}
	public DateTime joda(Date date, TimeZone tz) {
		return BravelixDate.joda(date, tz);
	}
	public Date lastDayOfMonth(Date date) {
		return BravelixDate.getLastDayOfMonth(dateOnly(date)).getTime();
	}	
	public Date saturdayAfter(Date date) {
		// Returns whatever BravelixDate.getLastDayOfWeek gives for the time-stripped date; the
		// weekday it lands on depends on that helper.
		return BravelixDate.getLastDayOfWeek(dateOnly(date)).getTime();
	}
	public Date sundayBefore(Date date) {
		// Returns whatever BravelixDate.getFirstDayOfWeek gives for the time-stripped date, with
		// the time already removed by dateOnly.
		return BravelixDate.getFirstDayOfWeek(dateOnly(date)).getTime();
	}
	
	public String truncate(String input, int length) {
		return Formatter.truncate(input, length);
	}	
	public String truncate(String input, int length, boolean addEllipses) {
		return Formatter.truncate(input, length, addEllipses);
	}
}
