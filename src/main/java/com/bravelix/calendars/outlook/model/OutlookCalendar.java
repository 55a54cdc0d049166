package com.bravelix.calendars.outlook.model;

import com.bravelix.calendars.plugin.Event;
import com.bravelix.calendars.plugin.EventCalendarConnection;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A calendar that we can retrieve events from. 
 * OutlookCalendar is a wrapper around an calendar that
 * helps us to uniquely identify a calendar and use it in other classes, for
 * example serializing, and displaying the calendars in a drop down.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class OutlookCalendar implements Comparable {

    protected String id;
    protected String name;
    protected String outlookCalendarId;
    protected String calendarId;
    protected String credentialId;
    protected String color;

    public OutlookCalendar(String id, String name, String credentialId, String calendarId, String outlookCalendarId, String color) {
        setId(id);
        setName(name);
        setCredentialId(credentialId);
        setCalendarId(calendarId);
        setOutlookCalendarId(outlookCalendarId);
        setColor(color);
    }

    /**
     * Returns a calendar map from the given calendar IDs
     */
    public static BravelixMap<String, OutlookCalendar> calendarMapFromIds(List<String> calendarIds) {
        
        // Unknown IDs are skipped, so the map can be smaller than the input. A duplicate ID keeps
        // a single entry.
        BravelixMap<String, OutlookCalendar> calendarMap = new BravelixMap<>();
        
        for (String calendarId : calendarIds) {
            OutlookCalendar calendar = OutlookCalendar.forCalendarId(calendarId);
            if (calendar != null) {
                calendarMap.put(calendarId, calendar);
            }
        }
        return calendarMap;
    }
    
    /**
     * Gets a list of calendars from the given calendar ids
     */
    public static BravelixList<OutlookCalendar> calendarsFromIds(List<String> calendarIds) throws Exception {
        
        BravelixList<OutlookCalendar> calendars = new BravelixList<>();
        
        // Unlike calendarMapFromIds, one unknown ID fails the whole call and no partial list is
        // returned.
        for (String calendarId : calendarIds) {
            OutlookCalendar calendar = OutlookCalendar.forCalendarId(calendarId);
            if (calendar == null) {
                throw new Exception("Invalid calendar ID: " + calendarId);
            }
            calendars.add(calendar);
        }

        return calendars;
    }

    /**
     * Returns a combined list of events from the given calendars in
     * chronological order.
     */
    public static BravelixList<Event> eventsFromCalendars(
            BravelixList<OutlookCalendar> calendars,
            int maxEvents,
            int maxMonths,
            String titleMatchRegex) {
    	
        EventCalendarConnection outlookConnection = new OutlookCalendarConnection();
        BravelixList<Event> events = new BravelixList<Event>();
        // The pattern is compiled once for all calendars. An unset regex means every event is
        // kept.
        Pattern pattern = BravelixString.isSet(titleMatchRegex) ? Pattern.compile(titleMatchRegex) : null;
        
        for (OutlookCalendar calendar : calendars) {
            if (calendar == null) {
                continue;
            }
            
            // Each calendar may return up to maxEvents, so before trimming the combined list can
            // hold calendars × maxEvents events.
            for (Event event : outlookConnection.getFutureEvents(calendar.getCalendarId(), maxEvents, maxMonths)) {
                // find() matches anywhere in the summary. For example, "stand" keeps "Daily
                // standup".
                Matcher matcher = (pattern != null) ? pattern.matcher(event.getSummary()) : null;
                if (matcher != null && !matcher.find()) {
                    continue;
                }
                events.add(event);
            }
        }
        
        // Sorting must come before trimming so that the earliest events across all calendars are
        // kept. For example, with two calendars of 5 events each and maxEvents 5, the 10 events
        // are sorted and the first 5 kept.
        Collections.sort(events);
        events = events.chunk(maxEvents).first();
        // first() can yield null. In that case the shared empty list is returned instead.
        if (events == null) {
            events = BravelixList.EMPTY_LIST;
        }

        return events;
    }

    /**
     * Finds the calendar with the given ID.
     */
    public static OutlookCalendar find(String id) {
        return OutlookCalendarStore.find(id);
    }

    /**
     * Finds the calendar with the given calendar id.
     */
    public static OutlookCalendar forCalendarId(String calendarId) {
        return OutlookCalendarStore.forCalendarId(calendarId);
    }

    /**
     * Returns a list of the calendars we can retrieve calendar events from.
     */
    public static BravelixList<OutlookCalendar> getCalendars() {
        return OutlookCalendarStore.readCalendars().sortedValues();
    }

    /**
     * Implementing comparable so that we can sort calendar lists.
     */
    @Override
    public int compareTo(Object other) {
        // Objects of any other type compare as equal.
        if (!(other instanceof OutlookCalendar)) {
            return 0;
        }
        // getId() may generate an ID here, so comparing can assign IDs to both calendars.
        return getId().compareTo(((OutlookCalendar) other).getId());
    }

    /**
     * Deletes the calendar's meta data from the Confluence database.
     */
    public void delete() {
        OutlookCalendarStore.remove(this);
    }

    // Bean-type methods

    public String getCalendarId() {
        return calendarId;
    }

    public String getColor() {
        return color;
    }
    
    public OutlookCredential getCredential() {
        return OutlookCredential.find(getCredentialId());
    }
    
    public String getCredentialId() {
        return credentialId;
    }

    public String getId() {
        // A missing ID is generated on first access and kept, so later calls on this instance
        // return the same value until setId is called.
        if (!BravelixString.isSet(id)) {
            id = SafeId.globalSafeId();
        }
        return id;
    }

    public String getName() {
        return name;
    }
    
    public String getOutlookCalendarId() {
        return outlookCalendarId;
    }
    
    public boolean matches(String calendarId) {
        return getCalendarId().equals(calendarId);
    }

    /**
     * Saves the calendar's meta data to the Confluence database.
     */
    public void save() {
        OutlookCalendarStore.save(this);
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }
    
    public void setColor(String color) {
        this.color = color;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setOutlookCalendarId(String outlookCalendarId) {
        this.outlookCalendarId = outlookCalendarId;
    }
}
