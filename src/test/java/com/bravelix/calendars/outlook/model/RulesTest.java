/*
 * Checks, through the It extension and its ADMIN and USER clients, the rules the calendar jobs and
 * admin actions depend on: reading stored Outlook credentials, keeping secrets on edit, cleaning
 * descriptions, finding the first internal link, reading dates and time zones, refusing
 * non-administrators, filtering key uploads, validating the indexer user and capping months in
 * view. Several tests change state other tests can see, such as the JVM default time zone (always
 * put back by inZone) and the indexer's job username. The description and link tests run the same
 * input through both the Google and the Outlook utilities.
 */
package com.bravelix.calendars.outlook.model;

import static com.bravelix.calendars.It.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bravelix.calendars.It;
import com.bravelix.calendars.google.model.GoogleCredentials;
import com.bravelix.calendars.google.model.GoogleEventUtils;
import com.bravelix.calendars.jobs.EventIndexer;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.EventDateTime;
import com.microsoft.graph.models.DateTimeTimeZone;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.Location;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The rules that the jobs rest on. */
@ExtendWith(It.class)
class RulesTest {
	@Test
	void credentialStoreReadsItsDelimitedAndItsJsonForm() {
		// The delimited form splits on ":::===:::" into id, Exchange URL, user id and password,
		// and leaves client id and secret null.
		OutlookCredential old = OutlookCredentialStore.unserialize("r1:::===:::https://mail.example/ews:::===:::rob@x.example:::===:::pw1");
		assertArrayEquals(new String[] {"r1", "https://mail.example/ews", "rob@x.example", "pw1", null, null},
				new String[] {old.getId(), old.getExchangeUrl(), old.getUserId(), old.getPassword(), old.getClientId(), old.getClientSecret()});
		// Unlike the delimited form, a JSON record missing password and exchangeUrl reads them
		// back as empty strings, not null.
		OutlookCredential json = OutlookCredentialStore.unserialize(new JSONObject().put("id", "r2").put("userId", "sue@x.example")
				.put("clientId", "app").put("clientSecret", "sec").put("tenantId", "ten").toString());
		assertArrayEquals(new String[] {"r2", "sue@x.example", "app", "sec", "ten", "", ""},
				new String[] {json.getId(), json.getUserId(), json.getClientId(), json.getClientSecret(), json.getTenantId(), json.getPassword(), json.getExchangeUrl()});
	}

	@Test
	void anEditWithBlankPasswordAndSecretKeepsTheOldOnes() throws Exception {
		String save = CI + "outlook-credentials-save.action";
		// A post without an id creates the credential; the second post, with the found id, edits
		// it.
		ADMIN.post(save, "userId", "keep@o.example", "password", "pw", "clientId", "app", "clientSecret", "sec", "tenantId", "t1");
		String id = credentialId("keep@o.example");
		// An empty password and a whitespace-only secret both count as blank and keep the stored
		// values, while the tenant id still changes from t1 to t2.
		ADMIN.post(save, "id", id, "userId", "keep@o.example", "password", "", "clientId", "app", "clientSecret", " ", "tenantId", "t2");
		OutlookCredential edited = OutlookCredential.find(id);
		assertEquals("pw", edited.getPassword());
		assertEquals("sec", edited.getClientSecret());
		assertEquals("t2", edited.getTenantId());
	}

	@Test
	void descriptionsAreCleanedOfBreaksSpacesLinksAndTags() {
		// Holds an upper-case and a self-closing break, a non-breaking space entity, an anchor
		// whose text must stay, a bare URL that must vanish, and a bold tag.
		String raw = "Line<BR>two&nbsp;three <a href=\"https://x.example/y\">the link</a> see https://bare.example/z <b>bold</b><br/>\nend";
		String want = "Line two three the link see bold end";
		// Whitespace is collapsed before comparing, so only the surviving words and their order
		// are checked.
		assertEquals(want, GoogleEventUtils.cleanDescription(raw, -1).replaceAll("\\s+", " ").trim());
		assertEquals(want, OutlookEventUtils.cleanDescription(raw).replaceAll("\\s+", " ").trim());
	}

	@Test
	void theFirstInternalLinkIsFound() {
		String base = host.getBaseUrl();
		String redirect = "https://www.google.com/url?q=" + URLEncoder.encode(base, StandardCharsets.UTF_8) + "%2Fpages%2F9&sa=D";
		// LinkedHashMap keeps the cases in order, and assertAll reports every failing case for
		// both utilities, not just the first.
		Map<String, String> cases = new LinkedHashMap<>();
		// The anchor comes before the bare /pages/99 link, so /pages/8 must win.
		cases.put("<a href=\"" + base + "/pages/8\">notes</a> and " + base + "/pages/99", base + "/pages/8");
		cases.put("Agenda:\nnotes at " + base + "/pages/10 today", base + "/pages/10");
		// A Google redirect whose target is on this host is returned whole, not unwrapped to the
		// page URL.
		cases.put("<a href=\"" + redirect + "\">notes</a>", redirect);
		cases.put("Elsewhere: https://www.google.com/url?q=https%3A%2F%2Fexample.com%2Fx", "");
		cases.put("No link here", "");
		assertAll(cases.entrySet().stream().flatMap(c -> Stream.of(
				() -> assertEquals(c.getValue(), GoogleEventUtils.firstInternalLink(c.getKey()), "Google: " + c.getKey()),
				() -> assertEquals(c.getValue(), OutlookEventUtils.firstInternalLink(c.getKey()), "Outlook: " + c.getKey()))));
	}

	@Test
	void outlookDatesAreReadInUtcWithoutTheirFractionalSeconds() {
		// Kolkata's +05:30 offset would shift any result that used the JVM default zone instead of
		// UTC.
		inZone("Asia/Kolkata", () -> {
			// The seven-digit fraction .1234567 is dropped, leaving exactly 09:00:00Z.
			assertEquals(Instant.parse("2030-01-15T09:00:00Z"), OutlookEventUtils.parseDate(graph("2030-01-15T09:00:00.1234567")).toInstant());
			assertEquals(Instant.parse("2030-06-30T23:59:59Z"), OutlookEventUtils.parseDate(graph("2030-06-30T23:59:59")).toInstant());
		});
	}

	@Test
	void anOutlookEventIsInItsOriginalStartTimeZone() {
		Event msEvent = new Event();
		msEvent.start = graph("2030-01-15T09:00:00");
		msEvent.end = graph("2030-01-15T10:00:00");
		msEvent.attendees = List.of();
		msEvent.location = new Location();
		// With the JVM default set to UTC, Asia/Tokyo can only come from this "(UTC+09:00) Osaka,
		// Sapporo, Tokyo" display name.
		msEvent.originalStartTimeZone = "(UTC+09:00) Osaka, Sapporo, Tokyo";
		OutlookEvent event = new OutlookEvent(new OutlookCalendar("z", "Zone", "c", "z", "z", "red"), msEvent);
		inZone("UTC", () -> assertEquals("Asia/Tokyo", event.getTimeZone().getWrappedTimeZone().getID()));
	}

	@Test
	void aGoogleAllDayDateIsMidnightInTheCalendarsZone() {
		inZone("Asia/Tokyo", () -> {
			EventDateTime allDay = new EventDateTime().setDate(new DateTime("2027-03-29"));
			// Berlin switches to summer time on 2027-03-28, so midnight on the 29th is UTC+2, that
			// is 22:00Z the day before; the Tokyo default must not be used.
			assertEquals(Instant.parse("2027-03-28T22:00:00Z"), GoogleEventUtils.toDate(allDay, "Europe/Berlin").toInstant());
		});
	}

	@ParameterizedTest
	@ValueSource(strings = {"outlook-credentials", "outlook-credentials-save", "outlook-credentials-remove", "outlook-credentials-check",
			"outlook-calendars", "outlook-calendars-save", "outlook-calendars-remove", "google-credentials", "google-credentials-upload",
			"google-credentials-remove", "google-credentials-check", "google-calendars", "google-calendars-save", "google-calendars-remove",
			"google-calendars-check", "configure-indexer", "configure-indexer-set-user", "clear-caches"})
	void everyAdminActionRefusesANonAdministrator(String action) throws Exception {
		var refused = USER.get(CI + action + ".action");
		assertEquals(403, refused.statusCode());
		assertTrue(refused.body().contains("<li>You must be a Confluence administrator to do this.</li>"), refused.body());
	}

	@Test
	void onlyJsonKeyFilesAreAccepted() throws Exception {
		String email = "txt@it.iam.gserviceaccount.com";
		assertTrue(uploadKey("key.txt", email).body().contains("Credentials must be .json files."));
		assertFalse(GoogleCredentials.getCredentialsMap().containsKey(email));
	}

	@Test
	void theIndexerRefusesAnUnknownUser() throws Exception {
		// Starts from a known valid user so the test can show the refused request left it
		// unchanged.
		EventIndexer.setJobUsername("admin");
		String html = ADMIN.post(CI + "configure-indexer-set-user.action", "username", "nobody").body();
		assertTrue(html.contains("Invalid username."), html);
		assertEquals("admin", EventIndexer.getJobUsername());
	}

	@Test
	void monthsInViewIsCappedAtFour() throws Exception {
		String cal = "months@it.iam.gserviceaccount.com";
		google(cal, ev("m", "Month event", null, 0, 12));
		// Asks for six months; the view must draw only four month tables.
		String html = page("Six months", macro("google-events-browser", "calendar-id", cal, "view", "calendar", "months-in-view", "6")).body();
		assertEquals(4, count(html, "<table class=\"month\""));
	}

	/**
	 * Builds a Graph date-time whose zone is always UTC.
	 */
	static DateTimeTimeZone graph(String dateTime) {
		DateTimeTimeZone value = new DateTimeTimeZone();
		value.dateTime = dateTime;
		value.timeZone = "UTC";
		return value;
	}

	/**
	 * Runs the check with the given JVM default zone, restoring the previous one in the finally
	 * block even when an assertion fails, so later tests see the usual default.
	 */
	static void inZone(String zone, Runnable check) {
		TimeZone before = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		try {
			check.run();
		} finally {
			TimeZone.setDefault(before);
		}
	}
}
