package com.bravelix.calendars;

import static com.bravelix.calendars.It.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atlassian.confluence.core.TimeZone;
import com.bravelix.calendars.jobs.EventIndexer;
import com.bravelix.calendars.outlook.actions.LoadOutlookEventsAction;
import com.bravelix.calendars.outlook.model.OutlookCalendar;
import com.bravelix.calendars.outlook.model.OutlookCredential;
import com.bravelix.calendars.utils.CalendarIntegrationsVelocityBridge;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import standin.UnlicensedPluginLicenseManager;

/** One test per job of the plug-in, through the host's HTTP dispatch. */
@ExtendWith(It.class)
class JobsTest {
	static final String GRID = "<table class=\"month\"";

	@Test
	void googleEventsInOrderCutToMaxEventsAndAsMonthGrid() throws Exception {
		String cal = "j1@it.iam.gserviceaccount.com";
		google(cal, ev("b", "Beta two", null, 2, 9), ev("t", "Today talk", null, 0, 12), ev("c", "Gamma three", null, 3, 9),
				ev("a", "Alpha one", null, 1, 9), ev("o", "Old one", null, -3, 9), ev("f", "Far one", null, 400, 9));
		String list = page("J1 list", macro("google-events-browser", "calendar-id", cal)).body();
		assertOrder(list, "Today talk", "Alpha one", "Beta two", "Gamma three");
		assertFalse(list.contains("Old one") || list.contains("Far one"));
		String cut = page("J1 cut", macro("google-events-browser", "calendar-id", cal, "max-events", "2")).body();
		assertOrder(cut, "Today talk", "Alpha one");
		assertFalse(cut.contains("Beta two"));
		String grid = page("J1 grid", macro("google-events-browser", "calendar-id", cal, "view", "calendar")).body();
		assertEquals(1, count(grid, GRID));
		assertTrue(grid.contains("<caption>" + new SimpleDateFormat("MMMM yyyy").format(new Date()) + "</caption>"));
		assertTrue(Pattern.compile("<div class=\"event\"><a href=\"[^\"]*\">\\d\\d:\\d\\d Today talk</a>").matcher(grid).find(), grid);
	}

	@Test
	void macrosRefuseToRenderWithoutLicence() throws Exception {
		host.setPluginLicenseManager(new UnlicensedPluginLicenseManager());
		try {
			String html = page("Unlicensed", macro("google-events-browser", "calendar-id", "nolicence@it.example")
					+ macro("outlook-events-browser", "calendar-id", "nolicence") + macro("outlook-events-month-view", "calendar-id", "nolicence")).body();
			assertEquals(3, count(html, "Bravelix Calendar Integrations is not licensed."));
		} finally {
			host.setPluginLicenseManager(LICENSED);
		}
	}

	@Test
	void outlookBrowserRendersTheLoaderWithItsSettings() throws Exception {
		outlook("j2a");
		outlook("j2b");
		String html = page("J2", macro("outlook-events-browser", "calendar-id", "j2a, j2b", "max-events", "5", "show-legend", "true")).body();
		assertTrue(html.contains("fetch(\"/plugins/calendar-integrations/load-outlook-events.action?\""), html);
		assertTrue(html.contains("calendarId: \"j2a, j2b\", view: \"list\", maxEvents: \"5\", maxMonths: \"12\""), html);
		assertTrue(html.contains("showLegend: \"true\""), html);
		String unknown = page("J2 unknown", macro("outlook-events-browser", "calendar-id", "j2a,j2nope")).body();
		assertTrue(unknown.contains("<div class=\"error\">Invalid calendar ID: j2nope</div>"), unknown);
	}

	@Test
	void outlookMonthViewRendersTheLoaderAskingForMonths() throws Exception {
		outlook("j3");
		String html = page("J3", macro("outlook-events-month-view", "calendar-id", "j3", "max-months", "2")).body();
		assertTrue(html.contains("calendarId: \"j3\", view: \"month\", maxEvents: \"99\", maxMonths: \"2\""), html);
	}

	@Test
	void loadsOutlookEventsFilteredCutAndOrderedAcrossCalendars() throws Exception {
		outlook("j4a", ev("e1", "Standup one", null, 1, 9), ev("e3", "Review", null, 3, 9));
		outlook("j4b", ev("e2", "Standup two", null, 2, 9), ev("e4", "Lunch", null, 4, 9));
		String load = CI + "load-outlook-events.action?calendarId=j4a,j4b&maxMonths=2";
		String list = ADMIN.get(load + "&maxEvents=3").body();
		assertOrder(list, "Standup one", "Standup two", "Review");
		assertFalse(list.contains("Lunch"));
		assertTrue(list.contains("view-outlook-event.action?calendarId=j4b&id=e2"), list);
		String filtered = ADMIN.get(load + "&maxEvents=9&titleMatchRegex=%5EStandup").body();
		assertOrder(filtered, "Standup one", "Standup two");
		assertFalse(filtered.contains("Review") || filtered.contains("Lunch"));
		String months = ADMIN.get(load + "&maxEvents=9&view=month").body();
		assertEquals(2, count(months, GRID));
		assertTrue(months.contains("09:00 Lunch</a>"), months);
		LoadOutlookEventsAction action = new LoadOutlookEventsAction();
		action.setCalendarId("j4a,j4b");
		assertEquals(Set.of("j4a", "j4b"), action.getCalendarMap().keySet());
	}

	@Test
	void viewsOneOutlookEvent() throws Exception {
		outlook("j5", ev("e5", "Board meeting", "Budget talk", 2, 10)
				.put("attendees", new JSONArray().put(new JSONObject().put("name", "Ann Lee").put("address", "ann@x.example"))));
		String html = ADMIN.get(CI + "view-outlook-event.action?calendarId=j5&id=e5").body();
		assertTrue(html.contains("<h1>Board meeting</h1>") && html.contains("Ann Lee &lt;ann@x.example&gt;"), html);
		assertTrue(html.contains("Room e5") && html.contains("Budget talk") && html.contains(" 10:00 - "), html);
	}

	@Test
	void downloadsAnOutlookEventAsIcs() throws Exception {
		outlook("j6", ev("e6", "Sprint demo", "Show and tell", 2, 10));
		HttpResponse<String> ics = ADMIN.get(CI + "download-outlook-event.action?calendarId=j6&id=e6");
		assertTrue(ics.uri().getPath().matches("/download/temp/.*\\.ics"), ics.uri().toString());
		String start = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(when(2, 10).withZoneSameInstant(ZoneOffset.UTC));
		assertTrue(ics.body().contains("BEGIN:VEVENT\r\n") && ics.body().contains("SUMMARY:Sprint demo\r\n"), ics.body());
		assertTrue(ics.body().contains("DTSTART:" + start + "\r\n"), ics.body());
	}

	@Test
	void administersOutlookCredentials() throws Exception {
		String save = CI + "outlook-credentials-save.action";
		String list = ADMIN.post(save, "userId", "j7@o.example", "clientId", "app7", "clientSecret", "s7", "tenantId", "t7").body();
		assertTrue(list.contains("<td>j7@o.example</td><td>app7</td><td>t7</td>"), list);
		String id = credentialId("j7@o.example");
		list = ADMIN.post(save, "id", id, "userId", "j7@o.example", "clientId", "app7b", "clientSecret", "s7b", "tenantId", "t7").body();
		assertTrue(list.contains("<td>j7@o.example</td><td>app7b</td>"), list);
		assertEquals("s7b", OutlookCredential.find(id).getClientSecret());
		assertTrue(ADMIN.get(CI + "outlook-credentials-check.action?id=" + id).body().contains("\"valid\":true"));
		assertFalse(ADMIN.get(CI + "outlook-credentials-remove.action?id=" + id).body().contains("j7@o.example"));
	}

	@Test
	void administersOutlookCalendars() throws Exception {
		String list = ADMIN.post(CI + "outlook-calendars-save.action", "name", "Calendar eight", "calendarId", "j8",
				"credentialId", "cred-j8", "outlookCalendarId", "oc8", "color", "green").body();
		assertTrue(list.contains("<td>Calendar eight</td><td>j8</td><td>oc8</td>"), list);
		String id = OutlookCalendar.forCalendarId("j8").getId();
		assertFalse(ADMIN.get(CI + "outlook-calendars-remove.action?id=" + id).body().contains("Calendar eight"));
	}

	@Test
	void administersGoogleKeys() throws Exception {
		String email = "j9@it.iam.gserviceaccount.com";
		assertTrue(uploadKey("j9-key.json", email).body().contains("<tr><td>" + email + "</td>"));
		String check = CI + "google-credentials-check.action?userId=" + email;
		assertTrue(ADMIN.get(check).body().contains("\"valid\":true"));
		assertFalse(ADMIN.get(CI + "google-credentials-remove.action?userId=" + email).body().contains(email));
		assertTrue(ADMIN.get(check).body().contains("\"valid\":false"));
		assertFalse(ADMIN.get(CI + "google-credentials.action").body().contains(email), "a removed key is listed again after a check");
	}

	@Test
	void administersGoogleCalendars() throws Exception {
		String email = "j10@it.iam.gserviceaccount.com";
		uploadKey(email + ".json", email);
		String save = CI + "google-calendars-save.action";
		String list = ADMIN.post(save, "name", "Ten", "calendarId", email, "userId", email).body();
		Matcher row = Pattern.compile("(?s)<td>Ten</td>.*?google-calendars-remove\\.action\\?id=(\\d+)").matcher(list);
		assertTrue(row.find(), list);
		list = ADMIN.post(save, "id", row.group(1), "name", "Ten edited", "calendarId", email, "userId", email).body();
		assertTrue(list.contains("<td>Ten edited</td>") && !list.contains("<td>Ten</td>"), list);
		assertTrue(ADMIN.get(CI + "google-calendars-check.action?userId=" + email).body().contains("\"valid\":true"));
		assertFalse(ADMIN.get(CI + "google-calendars-remove.action?id=" + row.group(1)).body().contains("Ten edited"));
	}

	@Test
	void setsTheIndexerUser() throws Exception {
		try {
			String html = ADMIN.post(CI + "configure-indexer-set-user.action", "username", "user").body();
			assertTrue(html.contains("name=\"username\" value=\"user\""), html);
			assertEquals("user", EventIndexer.getJobUsername());
		} finally {
			EventIndexer.setJobUsername("admin");
		}
	}

	@Test
	void clearsBothEventCaches() throws Exception {
		String cal = "j12@it.iam.gserviceaccount.com", load = CI + "load-outlook-events.action?calendarId=j12&maxEvents=9&maxMonths=1";
		google(cal, ev("g", "Old google", null, 1, 9));
		outlook("j12", ev("o", "Old outlook", null, 1, 9));
		HttpResponse<String> page = page("J12", macro("google-events-browser", "calendar-id", cal));
		assertTrue(page.body().contains("Old google") && ADMIN.get(load).body().contains("Old outlook"));
		google(cal, ev("g", "New google", null, 1, 9));
		outlook("j12", ev("o", "New outlook", null, 1, 9));
		assertTrue(ADMIN.get(page.uri().getPath()).body().contains("Old google") && ADMIN.get(load).body().contains("Old outlook"));
		assertTrue(ADMIN.get(CI + "clear-caches.action").body().contains("caches are cleared"));
		assertTrue(ADMIN.get(page.uri().getPath()).body().contains("New google"));
		assertTrue(ADMIN.get(load).body().contains("New outlook"));
	}

	@Test
	void makesEventSummariesAndDescriptionsSearchable() throws Exception {
		String cal = "j13@it.iam.gserviceaccount.com";
		google(cal, ev("g", "Zephyr summit", "Quokka agenda", 2, 9));
		outlook("j13", ev("o", "Yonder sync", "Wombat notes", 2, 9));
		page("J13 google", macro("google-events-browser", "calendar-id", cal));
		page("J13 outlook", macro("outlook-events-browser", "calendar-id", "j13"));
		assertTrue(search("zephyr", "eventSummary").contains(">J13 google<"));
		assertTrue(search("quokka", "eventDescription").contains(">J13 google<"));
		assertFalse(search("quokka", "eventSummary").contains(">J13 google<"));
		assertTrue(search("yonder", "eventSummary").contains(">J13 outlook<"));
		assertTrue(search("wombat", "eventDescription").contains(">J13 outlook<"));
	}

	@Test
	void indexerJobReindexesCalendarPages() throws Exception {
		String cal = "j14@it.iam.gserviceaccount.com";
		google(cal, ev("g", "Amber kickoff", null, 2, 9));
		page("J14", macro("google-events-browser", "calendar-id", cal));
		google(cal, ev("g", "Cobalt kickoff", null, 2, 9));
		ADMIN.get(CI + "clear-caches.action");
		assertFalse(search("cobalt", "eventSummary").contains(">J14<"));
		assertEquals(200, ADMIN.post("/admin/jobs/event-indexer/run").statusCode());
		assertTrue(search("cobalt", "eventSummary").contains(">J14<"));
	}

	@Test
	void velocityBridgeHelpersAsTheMonthGridUsesThem() {
		CalendarIntegrationsVelocityBridge ci = new CalendarIntegrationsVelocityBridge();
		Date afternoon = Date.from(LocalDate.of(2027, 2, 10).atTime(15, 30).atZone(ZoneId.systemDefault()).toInstant());
		Date first = ci.firstDayOfMonth(afternoon);
		assertEquals(day(2027, 2, 1), first);
		assertEquals(day(2027, 1, 31), ci.sundayBefore(first));
		assertEquals(day(2027, 3, 6), ci.saturdayAfter(ci.lastDayOfMonth(afternoon)));
		assertEquals(day(2027, 2, 11), ci.dateAfter(afternoon));
		assertEquals(day(2027, 3, 1), ci.firstDayOfMonthAfter(afternoon));
		assertEquals(31, ci.dayOfMonth(ci.dateOnly(day(2027, 1, 31))));
		assertTrue(ci.isWeekend(day(2027, 1, 31)) && !ci.isWeekend(first));
		assertEquals("2027-02-10 15:30", ci.format(afternoon, TimeZone.getInstance(ZoneId.systemDefault().getId()), "yyyy-MM-dd HH:mm"));
		assertEquals("Plans...", ci.cleanDescription("Plans<br>for 2027", 8));
	}

	static Date day(int year, int month, int day) {
		return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
