/*
 * Reads events from one Outlook calendar through Microsoft Graph, on behalf of the user whose id
 * is in that calendar's credential. The client used for each request comes from the parent class
 * and is built once, on first use. getCalendarRequestBuilder picks the target calendar, and
 * getEvent and getEvents both start from it. The calendar must be set before any request is made,
 * and the constructor does this.
 */
package com.bravelix.calendars.outlook.model;

import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.CalendarRequestBuilder;
import com.microsoft.graph.requests.EventCollectionPage;
import com.microsoft.graph.requests.EventCollectionRequestBuilder;
import com.microsoft.graph.requests.UserRequestBuilder;

import java.util.Date;

public class OutlookEventReader extends OutlookGraphReader {

  protected OutlookCalendar calendar;

  public OutlookEventReader(OutlookCalendar calendar) {
    setCalendar(calendar);
  }

  public OutlookCalendar getCalendar() {
    return calendar;
  }

  protected OutlookCredential getCredential() {
    return getCalendar().getCredential();
  }

  protected UserRequestBuilder getUserRequestBuilder() {
    return getGraphServiceClient(getCredential()).users(getCalendar().getCredential().getUserId());
  }

  /**
   * If the calendar has an Outlook calendar id, requests go to that calendar; otherwise they go to
   * the user's default calendar.
   */
  protected CalendarRequestBuilder getCalendarRequestBuilder() {
    return BravelixString.isSet(getCalendar().getOutlookCalendarId())
      ? getUserRequestBuilder().calendars(getCalendar().getOutlookCalendarId())
      : getUserRequestBuilder().calendar();
  }

  public Event getEvent(String eventId) {
    return getCalendarRequestBuilder()
      .events(eventId)
      .buildRequest()
      .select("subject,body,bodyPreview,organizer,attendees,start,end,location,isAllDay,webLink")
      .get();
  }

  public BravelixList<Event> getEvents(Date start, Date stop) {
    // This retrieves all event instances, not just events
    BravelixList<Option> requestOptions = new BravelixList<>();
    // The time window is sent as query parameters, with both bounds formatted by
    // BravelixDate.formatISODateTime.
    requestOptions.add(new QueryOption("startdatetime", BravelixDate.formatISODateTime(start)));
    requestOptions.add(new QueryOption("enddatetime", BravelixDate.formatISODateTime(stop)));
    EventCollectionPage eventsPage = getCalendarRequestBuilder()
      .calendarView()
      .buildRequest(requestOptions)
      .top(999)
      .get();
    BravelixList<Event> events = new BravelixList<>();
    EventCollectionRequestBuilder nextPage;
    // Follows next-page links until none is returned, adding each page to the list; for example,
    // 2,500 events at 999 per page take three requests.
    while (eventsPage != null) {
      events.addAll(eventsPage.getCurrentPage());
      nextPage = eventsPage.getNextPage();
      eventsPage = nextPage == null ? null : nextPage.buildRequest().get();
    }
    return events;
  }

  protected void setCalendar(OutlookCalendar calendar) {
    this.calendar = calendar;
  }
}
