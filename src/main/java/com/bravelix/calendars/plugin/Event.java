package com.bravelix.calendars.plugin;

import com.atlassian.confluence.core.TimeZone;

import java.util.Date;

public interface Event extends Comparable {
    
    /**
	 * @return unique ID of this event
	 */
    public String getId();
    
    /**
	 * @return unique ID (or address) of the calendar containing this event
	 */
    public String getCalendarId();
    
    /**
     * @return a cleaned version of the event details : removes excess 
     * whitespace tags removing empty &lt;div&gt;, &lt;p&gt; and line break tags etc
     */
    public String getCleanDescription();

    /**
     * @return the description of the event (e.g. meeting agenda) taken directly from the event calendar
     */
    public String getDescription();

    /**
     * For all day events normally returns the following midnight.
     * @return the time of day when this event ends
     */
    public Date getEnd();
    
    /**
	 * @return URL of this event in the calendar service, if any
	 */
    public String getEventUrl();
    
    /**
	 * @return a link to a topic with the {@link #getId} in the title, or null if no matching topic
	 */
    public String getFirstInternalLink();
    
    /**
	 * @return Location address, if available
	 */
    public String getLocation();
    /**
	 * For all day events returns midnight
	 * @return time of day when this event starts
	 */
    public Date getStart();
    
    /**
	 * @return a string describing the event for display, e.g. on an event schedule.
	 */
    public String getSummary();
    /**
	 * @return time zone object for formatting according to user TZ
	 */
    public TimeZone getTimeZone();

    /**
	 * @return true if the event is an all-day event, which normally starts and ends on midnight
	 */
    public boolean isAllDay();
}
