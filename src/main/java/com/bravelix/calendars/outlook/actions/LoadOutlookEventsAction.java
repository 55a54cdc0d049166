/*
 * Backs a Confluence page that lists events from one or more Outlook calendars, together with the
 * display options for that page. The calendar id string is split into ids, those ids are turned
 * into calendars, and the calendars are turned into an event list limited by event count, month
 * count and a title pattern. Each of these stages is built on its first get and kept in a field
 * after that, so the setters must run before the first get. The month list is not kept; it is
 * rebuilt on each call, in the chosen or user time zone.
 */
package com.bravelix.calendars.outlook.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.TimeZone;
import com.bravelix.calendars.outlook.model.OutlookCalendar;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Most fields are plain values copied in by the setters and read back by the getters, for use by
 * the page that renders this action; only the id, calendar and event fields feed into one another.
 */
public class LoadOutlookEventsAction extends ConfluenceActionSupport
	{
	/**
	 * Raw, comma-separated calendar id text; getCalendarIds splits it, and every calendar and
	 * event lookup starts from that split.
	 */
	protected String calendarId;
	/**
	 * When set, this names a zone that getTimezone uses instead of the current user's zone.
	 */
	protected String timezoneString;
	/**
	 * Passed unchanged to OutlookCalendar.eventsFromCalendars, together with maxEvents and
	 * maxMonths.
	 */
	protected String titleMatchRegex;
	protected String view;

	/**
	 * Cached split of calendarId; it stays null until the first getCalendarIds call, and
	 * setCalendarId does not clear it.
	 */
	protected List<String> calendarIds;
	protected int maxEvents;
	/**
	 * Also sets how many MonthBounds getMonths returns, so zero or a negative value gives an empty
	 * month list.
	 */
	protected int maxMonths;
	protected String noEventsMessage;
	protected String showAllText;
	protected boolean showSearchField;
	protected boolean showMonthPicker;
	protected boolean showLegend;
	protected boolean simpleScrolling;
	protected boolean compressMonthView;
	protected boolean showAvailable;
	protected boolean weekendsAvailable;
	protected String calendarLink;
	protected String calendarLinkTooltip;
	protected int monthsInView;
	protected int descriptionLimit;
	protected String monthViewWidth;
	protected String monthViewDayMinHeight;
	protected String scrollHeight;
	protected int topMargin;

	/**
	 * The fields calendars, calendarMap and events are lazy caches, each built by its getter on
	 * first use and never reset by any setter.
	 */
	protected BravelixList<OutlookCalendar> calendars;
	protected BravelixMap<String, OutlookCalendar> calendarMap;

	protected BravelixList<Event> events;

	/*
	===========================================================================
	Getters
	===========================================================================
	*/

	public String getCalendarId() { return this.calendarId; }

	/* ......................................................................... */

	public List<String> getCalendarIds()
		{
		// The split happens once; a later setCalendarId has no effect on the ids already cached
		// here.
		if (calendarIds == null)
			{
			calendarIds = BravelixString.splitCommaSeparated(getCalendarId());
			}
		return calendarIds;
		}

	/* ......................................................................... */

	public String getCalendarLink() { return this.calendarLink; }

	/* ......................................................................... */

	public String getCalendarLinkTooltip() { return this.calendarLinkTooltip; }

	/* ......................................................................... */

	public BravelixMap<String, OutlookCalendar> getCalendarMap()
		{
		if (calendarMap == null)
			{
			// The map is built by its own OutlookCalendar call from the same ids, so it does not
			// reuse the calendars list and can be used without building that list.
			calendarMap = OutlookCalendar.calendarMapFromIds(getCalendarIds());
			}
		return calendarMap;
		}

	/* ......................................................................... */

	public BravelixList<OutlookCalendar> getCalendars()
		{
		// The try wraps the whole lazy build, so any failure while loading calendars is logged as
		// a warning instead of breaking the page.
		try
			{
			if (calendars == null)
				{
				calendars = OutlookCalendar.calendarsFromIds(getCalendarIds());
				}
			}
		catch (Exception ex)
			{
			BravelixLog.logWarning(ex.getMessage());
			// After a failure, the empty list is cached, so later calls return it without trying
			// again, and getEvents then works on no calendars.
			calendars = new BravelixList<OutlookCalendar>();
			}
		return calendars;
		}

	/* ......................................................................... */

	public int getDescriptionLimit() { return this.descriptionLimit; }

	/* ......................................................................... */

	public BravelixList<Event> getEvents()
		{
		// Built from getCalendars, so a calendar failure has already become an empty list here;
		// exceptions thrown by eventsFromCalendars itself are not caught.
		if (events == null)
			{
			events =
				OutlookCalendar.eventsFromCalendars(
					getCalendars(),
					getMaxEvents(),
					getMaxMonths(),
					getTitleMatchRegex());
			}
		return events;
		}

	/* ......................................................................... */

	public int getMaxEvents() { return this.maxEvents; }

	/* ......................................................................... */

	public int getMaxMonths() { return this.maxMonths; }

	/* ......................................................................... */

	public String getMonthViewDayMinHeight() { return this.monthViewDayMinHeight; }

	/* ......................................................................... */

	public String getMonthViewWidth() { return this.monthViewWidth; }

	/* ......................................................................... */

	public BravelixList<MonthBounds> getMonths()
		{
		// Not cached: each call builds a new list from the current date and time zone.
		BravelixList<MonthBounds> months = new BravelixList<MonthBounds>();
		// Example: with maxMonths 3 and today in mid-March in the chosen zone, the loop yields
		// bounds for March, April and May.
		Calendar start = BravelixDate.getFirstDayOfThisMonth(getTimezone());
		for (int count = 0; count < getMaxMonths(); count++)
			{
			months.add(new MonthBounds(start));
			// Moves to the first day of the next month, so each MonthBounds gets a date inside a
			// distinct, consecutive month.
			start = BravelixDate.getFirstDayOfMonthAfter(start);
			}
		return months;
		}

	/* ......................................................................... */

	public int getMonthsInView() { return this.monthsInView; }

	/* ......................................................................... */

	public String getNoEventsMessage() { return this.noEventsMessage; }

	/* ......................................................................... */

	public String getScrollHeight() { return this.scrollHeight; }

	/* ......................................................................... */

	public String getShowAllText() { return this.showAllText; }

	/* ......................................................................... */

	public boolean getShowLegend() { return this.showLegend; }

	/* ......................................................................... */

	public boolean getShowMonthPicker() { return this.showMonthPicker; }

	/* ......................................................................... */

	public boolean getShowSearchField() { return this.showSearchField; }

	/* ......................................................................... */

	public boolean getSimpleScrolling() { return this.simpleScrolling; }

	/* ......................................................................... */

	public TimeZone getTimezone()
		{
		// The zone is worked out on each call rather than stored, so a later setTimezoneString
		// still changes the months that getMonths returns.
		return (BravelixString.isSet(getTimezoneString()))
			? TimeZone.getInstance(getTimezoneString())
			: Confluence.getUserTimeZone();
		}

	/* ......................................................................... */

	public String getTimezoneString() { return this.timezoneString; }

	/* ......................................................................... */

	public String getTitleMatchRegex() { return this.titleMatchRegex; }

	/* ......................................................................... */

	public int getTopMargin() { return this.topMargin; }

	/* ......................................................................... */

	public String getView() { return this.view; }

	/* ......................................................................... */

	public boolean isCompressMonthView() { return this.compressMonthView; }

	/* ......................................................................... */

	public boolean isShowAvailable() { return this.showAvailable; }

	/* ......................................................................... */

	public boolean isWeekendsAvailable() { return this.weekendsAvailable; }

	/*
	===========================================================================
	Setters
	===========================================================================
	*/

	public void setCalendarId(String calendarId) { this.calendarId = calendarId; }

	/* ......................................................................... */

	public void setCalendarLink(String calendarLink) { this.calendarLink = calendarLink; }

	/* ......................................................................... */

	public void setCalendarLinkTooltip(String calendarLinkTooltip)
		{
		// Each setter only stores its value; none of them clears the cached ids, calendars, map or
		// events.
		this.calendarLinkTooltip = calendarLinkTooltip;
		}

	/* ......................................................................... */

	public void setCompressMonthView(boolean compressMonthView)
		{
		this.compressMonthView = compressMonthView;
		}

	/* ......................................................................... */

	public void setDescriptionLimit(int descriptionLimit)
		{
		this.descriptionLimit = descriptionLimit;
		}

	/* ......................................................................... */

	public void setMaxEvents(int maxEvents) { this.maxEvents = maxEvents; }

	/* ......................................................................... */

	public void setMaxMonths(int maxMonths) { this.maxMonths = maxMonths; }

	/* ......................................................................... */

	public void setMonthViewDayMinHeight(String monthViewDayMinHeight)
		{
		this.monthViewDayMinHeight = monthViewDayMinHeight;
		}

	/* ......................................................................... */

	public void setMonthViewWidth(String monthViewWidth)
		{
		this.monthViewWidth = monthViewWidth;
		}

	/* ......................................................................... */

	public void setMonthsInView(int monthsInView) { this.monthsInView = monthsInView; }

	/* ......................................................................... */

	public void setNoEventsMessage(String noEventsMessage)
		{
		this.noEventsMessage = noEventsMessage;
		}

	/* ......................................................................... */

	public void setScrollHeight(String scrollHeight) { this.scrollHeight = scrollHeight; }

	/* ......................................................................... */

	public void setShowAllText(String showAllText) { this.showAllText = showAllText; }

	/* ......................................................................... */

	public void setShowAvailable(boolean showAvailable) { this.showAvailable = showAvailable; }

	/* ......................................................................... */

	public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }

	/* ......................................................................... */

	public void setShowMonthPicker(boolean showMonthPicker)
		{
		this.showMonthPicker = showMonthPicker;
		}

	/* ......................................................................... */

	public void setShowSearchField(boolean showSearchField)
		{
		this.showSearchField = showSearchField;
		}

	/* ......................................................................... */

	public void setSimpleScrolling(boolean simpleScrolling)
		{
		this.simpleScrolling = simpleScrolling;
		}

	/* ......................................................................... */

	public void setTimezoneString(String timezoneString)
		{
		// Read again by every getTimezone call, so unlike calendarId this value takes effect even
		// after the page has started using it.
		this.timezoneString = timezoneString;
		}

	/* ......................................................................... */

	public void setTitleMatchRegex(String titleMatchRegex)
		{
		this.titleMatchRegex = titleMatchRegex;
		}

	/* ......................................................................... */

	public void setTopMargin(int topMargin) { this.topMargin = topMargin; }

	/* ......................................................................... */

	public void setView(String view) { this.view = view; }

	/* ......................................................................... */

	public void setWeekendsAvailable(boolean weekendsAvailable)
		{
		this.weekendsAvailable = weekendsAvailable;
		}

	/* ......................................................................... */

	public class MonthBounds
		{
		/**
		 * The four dates are exposed both as public fields and through getters, so the template
		 * can read either way.
		 */
		public Date start;
		public Date end;
		public Date sundayBefore;
		public Date saturdayAfter;

		/* ................................................................... */

		public MonthBounds(Calendar date)
			{
			// The first and last days are derived from the date passed in, so any day inside the
			// month gives the same bounds.
			Calendar firstDay = BravelixDate.getFirstDayOfMonth(date);
			Calendar lastDay = BravelixDate.getLastDayOfMonth(date);
			this.start = firstDay.getTime();
			this.end = lastDay.getTime();
			// These widen the month out to whole weeks, from the first day of the week that holds
			// the month's first day to the last day of the week that holds its last day, as worked
			// out by BravelixDate.
			this.sundayBefore = BravelixDate.getFirstDayOfWeek(firstDay).getTime();
			this.saturdayAfter = BravelixDate.getLastDayOfWeek(lastDay).getTime();
			}

		/* ................................................................... */

		public Date getEnd() { return end; }

		/* ................................................................... */

		public Date getSaturdayAfter() { return saturdayAfter; }

		/* ................................................................... */

		public Date getStart() { return start; }

		/* ................................................................... */

		public Date getSundayBefore() { return sundayBefore; }
		}	
	}
