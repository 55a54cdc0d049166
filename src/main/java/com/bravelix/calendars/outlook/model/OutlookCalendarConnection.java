/*
 * Reads Outlook calendar events for the plugin's EventCalendarConnection interface and turns them
 * into plugin events or iCalendar files. Lists of future events come from OutlookCache.CACHE.
 * Single events are read on demand through an OutlookEventReader built for the calendar that
 * calendarId finds. Each Graph event is wrapped in an OutlookEvent tied to its OutlookCalendar.
 * writeIcsFile chains readEvent, icsText and icsEscape to write a one-event VCALENDAR as UTF-8.
 */
package com.bravelix.calendars.outlook.model;

import com.atlassian.confluence.core.TimeZone;
import com.bravelix.calendars.plugin.CalendarIntegrations;
import com.bravelix.calendars.plugin.EventCalendarConnection;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.microsoft.graph.models.Event;

import java.io.File;
import java.util.Date;

/**
 * Handles the details of reading events in the named Outlook calendar.
 */
public class OutlookCalendarConnection implements EventCalendarConnection {

    /**
     * Name of the subdirectory under the integrations home directory that outlookDirectory
     * resolves to.
     */
    protected final static String OUTLOOK_DIRECTORY = "outlook";

    /**
     * Returns a list of OutlookEvents from the given calendar.
     */
    public static BravelixList<com.bravelix.calendars.plugin.Event> eventsFrom(OutlookCalendar calendar, BravelixList<Event> msEvents) throws Exception {
    	
        // Build OutlookEvents
    	BravelixList<com.bravelix.calendars.plugin.Event> events = new BravelixList<com.bravelix.calendars.plugin.Event>(msEvents.size());
        // The output keeps the input order, with one OutlookEvent per Graph event, all carrying
        // the same calendar.
        for (Event msEvent : msEvents) {
            events.add(new OutlookEvent(calendar, msEvent));
        }

        return events;
    }

    protected static File outlookDirectory() {
        return new File(CalendarIntegrations.homeDirectory(), OUTLOOK_DIRECTORY);
    }
    
    /**
     * @see EventCalendarConnection#getEvent(String,String)
     */
    @Override
    public com.bravelix.calendars.plugin.Event getEvent(String calendarId, String eventId) {
        // Unlike getFutureEvents, this reads the single event through an OutlookEventReader
        // instead of going through OutlookCache.
        return new OutlookEvent(OutlookCalendar.forCalendarId(calendarId), readEvent(calendarId, eventId));
    }

    /**
     * @see EventCalendarConnection#getFutureEvents(String,int,int)
     */
    @Override
    public BravelixList<com.bravelix.calendars.plugin.Event> getFutureEvents(String calendarId, int maxResults, int maxMonths) {
        // maxResults and maxMonths are passed to the shared cache unchanged.
        return OutlookCache.CACHE.get(calendarId, maxResults, maxMonths);
    }

    protected Event readEvent(String calendarId, String eventId) {
        OutlookCalendar calendar = OutlookCalendar.forCalendarId(calendarId);
        OutlookEventReader reader = new OutlookEventReader(calendar);
        return reader.getEvent(eventId);
    }
    
    /**
     * Returns the event as iCalendar text.
     */
    protected static String icsText(Event event) {
        // All timestamps are rendered in UTC so that the literal trailing 'Z' in the format is
        // accurate; for example, a start of 09:30 at UTC+2 is written as T073000Z.
        TimeZone utc = TimeZone.getInstance("UTC");
        String format = "yyyyMMdd'T'HHmmss'Z'";
        // Lines end in CRLF as iCalendar requires, and DTSTAMP is the time the text is generated.
        // A null subject, location or preview becomes an empty value through icsEscape.
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Bravelix//Calendar Integrations//EN\r\nBEGIN:VEVENT\r\n"
            + "UID:" + event.id + "\r\n"
            + "DTSTAMP:" + BravelixDate.formatDateTime(new Date(), utc, format, true) + "\r\n"
            + "DTSTART:" + BravelixDate.formatDateTime(OutlookEventUtils.getStart(event), utc, format, true) + "\r\n"
            + "DTEND:" + BravelixDate.formatDateTime(OutlookEventUtils.getEnd(event), utc, format, true) + "\r\n"
            + "SUMMARY:" + icsEscape(event.subject) + "\r\n"
            + "LOCATION:" + icsEscape(event.location == null ? null : event.location.displayName) + "\r\n"
            + "DESCRIPTION:" + icsEscape(event.bodyPreview) + "\r\n"
            + "END:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    /**
     * Backslashes are escaped first so that the backslashes added before ';', ',' and newlines are
     * not doubled; for example, a,b;c becomes a\,b\;c. A newline becomes a backslash followed by
     * n, and carriage returns are dropped, which keeps each property on one line.
     */
    protected static String icsEscape(String text) {
        return (text == null) ? "" : text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n").replace("\r", "");
    }

    /**
     * Writes an ICS file to the disk for the given event.
     */
    @Override
    public void writeIcsFile(File icsFile, String calendarId, String eventId) {
        // Any failure in reading, formatting or writing is logged and then rethrown as an
        // unchecked IllegalStateException whose message names both IDs.
        try {
            Event event = readEvent(calendarId, eventId);
            BravelixFile.writeFileUTF8(icsText(event), icsFile);
        } catch (Exception ex) {
            String message = "Failed to write .ics file for " + calendarId + " : " + eventId;
            BravelixLog.logError(message, ex);
            throw new IllegalStateException(message, ex);
        }	
    }
}
