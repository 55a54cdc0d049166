/*
 * Holds a serializable snapshot of one Microsoft Graph event for the plugin's Event interface,
 * copying its fields at construction so that later reads don't touch Graph objects. Attendees are
 * copied into the inner Attendee class. The time zone is stored as a java.util.TimeZone, and the
 * Confluence TimeZone wrapper is rebuilt lazily in getTimeZone because that field is transient.
 * Values derived from the description, such as the clean description and the first internal link,
 * are computed on each call by OutlookEventUtils.
 */
package com.bravelix.calendars.outlook.model;

import com.atlassian.confluence.core.TimeZone;
import com.bravelix.calendars.plugin.Event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An event in an Outlook calendar.  See the Event interface for details
 * of the interface this class implements.
 */
@SuppressWarnings({ "serial", "rawtypes" })
public class OutlookEvent implements Event, Serializable {

    // Keeps only the display name and address from a Graph attendee's emailAddress.
    public class Attendee implements Serializable {
        
        protected String name;
        protected String email;
        
        public Attendee(com.microsoft.graph.models.Attendee attendee) {
        	this.name = attendee.emailAddress.name;
        	this.email = attendee.emailAddress.address;
        }
        
        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }
    }
    
    protected String id;
    protected String calendarId;
    protected String summary;
    protected String description;
    protected Date start;
    protected Date end;
    protected transient TimeZone timeZone;
    protected java.util.TimeZone wrappedTimeZone;
    protected String location;
    protected String eventUrl;
    protected List<Attendee> attendees;
    protected boolean allDay;

    /**
     * Create an event from an Event.
     */
    public OutlookEvent(OutlookCalendar calendar, com.microsoft.graph.models.Event msEvent) {
        id = msEvent.id;
        // The calendar's Outlook calendar ID is stored here, not the plugin's calendarId.
        calendarId = calendar.getOutlookCalendarId();
        summary = msEvent.subject;
        description = msEvent.bodyPreview;
        // OutlookEventUtils converts the Graph start and end into Date values.
        start = OutlookEventUtils.getStart(msEvent);
        end = OutlookEventUtils.getEnd(msEvent);
        
        attendees = new ArrayList<Attendee>();
        for (com.microsoft.graph.models.Attendee attendee : msEvent.attendees) {
        	attendees.add(new Attendee(attendee));
        }
        
        location = msEvent.location.displayName;
        eventUrl = msEvent.webLink;
        TimeZone originalTimeZone = OutlookEventUtils.getTimeZone(msEvent);
        // Only the java.util.TimeZone is kept, because it survives serialization. A null Graph
        // time zone leaves it null.
        wrappedTimeZone = (originalTimeZone == null) ? null : originalTimeZone.getWrappedTimeZone();
        // isAllDay may be null. Unboxing null throws NullPointerException, which is caught so that
        // allDay keeps its default of false.
        try {
        	allDay = msEvent.isAllDay;
        } catch (NullPointerException e) {
        	// Ignore: set to false by default
        }
    }
    
    /**
     * Implementing comparable so that we can sort event lists.
     */
    @Override
    public int compareTo(Object other) {
        // Values that are not OutlookEvents compare as equal. OutlookEvents are ordered by start
        // date, so sorting gives chronological order.
        if (!(other instanceof OutlookEvent)) {
            return 0;
        }
        return getStart().compareTo(((OutlookEvent) other).getStart());
    }

    // Event implementation
    
    public List<Attendee> getAttendees() {
        return attendees;
    }
    
    @Override
    public String getCalendarId() {
        return calendarId;
    }
    
    @Override
    public String getCleanDescription() {
        // Derived from the raw bodyPreview on every call rather than stored.
        return OutlookEventUtils.cleanDescription(getDescription());
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public Date getEnd() {
        return end;
    }
    
    @Override
    public String getEventUrl() {
        return eventUrl;
    }
    
    @Override
    public String getFirstInternalLink() {
    	return OutlookEventUtils.firstInternalLink(getDescription());
    }

    @Override
    public String getId() {
        return id;
    }
    
    @Override
    public String getLocation() {
        return location;
    }
    
    @Override
    public Date getStart() {
        return start;
    }
    
    @Override
    public String getSummary() {
        return summary;
    }
    
    @Override
    public TimeZone getTimeZone() {
        // timeZone is transient, so it is null after deserialization. On first use it is rebuilt
        // here from the serialized wrappedTimeZone.
        if (timeZone == null) {
            timeZone = TimeZone.getInstance(getWrappedTimeZone());
        }
        return timeZone;
    }

    protected java.util.TimeZone getWrappedTimeZone() {
        return wrappedTimeZone;
    }

    @Override
    public boolean isAllDay() {
        return allDay;
    }
}
