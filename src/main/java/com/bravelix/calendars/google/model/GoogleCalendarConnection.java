/*
 * Connects the plugin's event calendar interface to the Google Calendar API. Static helpers locate
 * the client secrets file and the plugin's google directory, look up stored credentials for a
 * calendar id, and build an authorized Calendar client from them. eventsFrom turns a page of
 * Google events into GoogleEvent objects, handing each one the feed's time zone as its fallback.
 * Future events are taken from the shared GoogleCache instance rather than fetched here.
 */
package com.bravelix.calendars.google.model;

import com.atlassian.confluence.core.TimeZone;
import com.bravelix.calendars.plugin.CalendarIntegrations;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.calendars.plugin.EventCalendarConnection;
import com.bravelix.core.util.BravelixList;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Events;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class GoogleCalendarConnection implements EventCalendarConnection {

	protected static final String APPLICATION_NAME = "Bravelix-GoogleCalendars/1.0";
	protected static final String GOOGLE_DIRECTORY = "google";

	protected TimeZone timeZone;

	protected static File clientSecretsFile() throws IOException {
		return new File(GoogleCredentials.clientSecretsDirectory(), "client_secrets.json");
	}

	protected static GoogleClientSecrets getClientSecrets() throws IOException {
		// Parses client_secrets.json from the credentials directory with the shared Jackson
		// factory; a missing or unreadable file surfaces as an IOException.
		return GoogleClientSecrets.load(getJsonFactory(), new InputStreamReader(new FileInputStream(clientSecretsFile())));
	}

	protected static JsonFactory getJsonFactory() {
		return JacksonFactory.getDefaultInstance();
	}

	protected static File googleDirectory() {
		return new File(CalendarIntegrations.homeDirectory(), GOOGLE_DIRECTORY);
	}

	protected static BravelixList<Event> eventsFrom(String calendarId, Events googleCalendarEvents) {
		BravelixList<Event> events = new BravelixList<Event>(googleCalendarEvents.size());
		for (com.google.api.services.calendar.model.Event googleEvent : googleCalendarEvents.getItems()) {
			// The feed-level time zone is only a fallback, used when the event's start carries no
			// zone of its own.
			events.add(new GoogleEvent(calendarId, googleEvent, googleCalendarEvents.getTimeZone()));
		}
		return events;
	}

	public static Credential getCredential(String calendarId) {
		GoogleCredentials googleCredentials = GoogleCredentials.getCredentialsFor(calendarId);
		// Returns null when no credentials are stored for the calendar, so callers must handle a
		// null credential.
		return (null == googleCredentials) ? null : googleCredentials.getCredential();
	}

	public void writeIcsFile(File icsFile, String calendarId, String eventId) {
	}

	public Event getEvent(String calendarId, String eventId) {
		return null;
	}

	public BravelixList<Event> getFutureEvents(String calendarId, int maxResults, int maxMonths) {
		// Delegates to the shared GoogleCache instance, passing the calendar id and both limits
		// through unchanged.
		return GoogleCache.CACHE.get(calendarId, maxResults, maxMonths);
	}

	protected static Calendar getGoogleAPI(String calendarId) throws Exception {
		// The credential is passed to the builder as returned, including null when none is stored.
		Credential credential = getCredential(calendarId);
		// Build a new authorized API client service.
		NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
		// The client is built on a new trusted transport created on each call, with the shared
		// JSON factory and the fixed application name.
		return new Calendar.Builder(HTTP_TRANSPORT, getJsonFactory(), credential).setApplicationName(APPLICATION_NAME).build();
	}

	protected void setTimeZone(String timeZone) {
		this.timeZone = TimeZone.getInstance(timeZone);
	}

}
