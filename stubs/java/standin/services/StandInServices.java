// Stand-in for Google's and Microsoft's servers, which can't be reached here: one HTTPS server on 127.0.0.1:443 that
// answers the Google sign-in and Calendar API, and the Microsoft sign-in and Graph API, for the real client libraries.
// They reach it through JVM settings only (see stubs/hosts, stubs/make-certificates.sh and README.md).
//
// Start with start(File) or main (args[0] = the data file, read once at start). The key store (password changeit) is
// -Dstandin.keyStore, else standin.p12 next to -Djavax.net.ssl.trustStore (default stubs/standin-trust.p12).
// The data file (all keys optional; times are "2027-01-15T09:00:00Z", "2027-01-15T09:00:00+01:00", "2027-01-15T09:00:00"
// (in the calendar's time zone; UTC for Outlook) or "2027-01-15" (all day; an all-day end is exclusive)):
// {"google": {"<calendarId>": {"timeZone": "UTC", "events": [{"id", "summary", "description", "location", "htmlLink",
//     "start", "end"}]}},
//  "outlook": {"<userId>": [{"id", "name", "isDefault": true, "events": [{"id", "subject", "bodyPreview", "start", "end",
//     "location", "attendees": [{"name", "address"}], "isAllDay": false, "webLink"}]}]}}
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the data file into calendars once, then serves each HTTPS request on a pooled thread
 * through handle, which splits and decodes the path, parses the query and passes both to route.
 * Route hands out tokens at the two sign-in endpoints and requires one of them for the Google
 * events list and the Graph calls, answering 404 for any other path. Event times are kept as
 * instants and turned back into each service's format only when an answer is written.
 */
public final class StandInServices {

	private static final DateTimeFormatter GRAPH_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSS");

	private final Map<String, Calendar> google = new HashMap<>();
	/** Each Outlook user's calendars, by the user id in lower case. */
	private final Map<String, List<Calendar>> outlook = new HashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpsServer server;

	static final class Calendar {
		final String id;
		final String name;
		final boolean isDefault;
		final ZoneId zone;
		final List<Event> events = new ArrayList<>();

		Calendar(String id, JSONObject json, ZoneId zone) {
			this.id = id;
			this.name = json.optString("name", id);
			this.isDefault = json.optBoolean("isDefault");
			this.zone = zone;
			JSONArray array = json.optJSONArray("events");
			for (int i = 0; array != null && i < array.length(); i++) {
				events.add(new Event(array.getJSONObject(i), zone));
			}
			// Events always come out sorted by start and then end, even when no orderBy is asked
			// for, a case in which Google promises no particular order.
			events.sort(Comparator.comparing((Event event) -> event.start).thenComparing(event -> event.end));
		}

		/** The events that overlap [min, max) (null: open), sorted by start. */
		List<Event> window(String min, String max) {
			Instant from = instant(min, zone);
			Instant to = instant(max, zone);
			List<Event> selected = new ArrayList<>();
			for (Event event : events) {
				boolean afterMin = from == null || event.end.isAfter(from) || (event.start.equals(event.end) && !event.start.isBefore(from));
				if (afterMin && (to == null || event.start.isBefore(to))) {
					selected.add(event);
				}
			}
			return selected;
		}
	}

	static final class Event {
		final JSONObject json;
		final String id;
		final boolean allDay;
		final Instant start;
		final Instant end;

		Event(JSONObject json, ZoneId zone) {
			this.json = json;
			this.id = json.getString("id");
			String startText = json.getString("start");
			this.allDay = startText.length() == 10 || json.optBoolean("isAllDay");
			this.start = instant(startText, zone);
			Instant endOrNull = instant(json.optString("end", null), zone);
			this.end = (endOrNull != null) ? endOrNull : allDay ? start.atZone(zone).plusDays(1).toInstant() : start;
		}
	}

	public static StandInServices start(File dataFile) throws IOException {
		StandInServices services = new StandInServices();
		try {
			services.read(new JSONObject(Files.readString(dataFile.toPath())));
		} catch (RuntimeException ex) {
			throw new IOException("Bad stand-in data file " + dataFile + ": " + ex.getMessage(), ex);
		}
		services.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		services.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		services.server.setExecutor(services.executor);
		services.server.createContext("/", services::handle);
		services.server.start();
		return services;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java standin.services.StandInServices <data file>");
			System.exit(2);
		}
		start(new File(args[0]));
		System.out.println("Stand-in Google and Microsoft services on https://127.0.0.1:443 with " + args[0]);
	}

	private void read(JSONObject json) {
		JSONObject googleJson = json.optJSONObject("google");
		for (String id : (googleJson == null) ? Set.<String>of() : googleJson.keySet()) {
			JSONObject calendar = googleJson.getJSONObject(id);
			google.put(id, new Calendar(id, calendar, ZoneId.of(calendar.optString("timeZone", "UTC"))));
		}
		JSONObject outlookJson = json.optJSONObject("outlook");
		for (String user : (outlookJson == null) ? Set.<String>of() : outlookJson.keySet()) {
			List<Calendar> calendars = new ArrayList<>();
			JSONArray array = outlookJson.getJSONArray(user);
			for (int i = 0; i < array.length(); i++) {
				calendars.add(new Calendar(array.getJSONObject(i).getString("id"), array.getJSONObject(i), ZoneOffset.UTC));
			}
			outlook.put(user.toLowerCase(Locale.ROOT), calendars);
		}
	}

	private static SSLContext sslContext() throws IOException {
		File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", "stubs/standin-trust.p12")).getAbsoluteFile();
		String path = System.getProperty("standin.keyStore", new File(trustStore.getParentFile(), "standin.p12").getPath());
		char[] password = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(path)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException ex) {
			throw new IOException("Can't use the stand-in key store " + path, ex);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			List<String> path = new ArrayList<>();
			for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
				if (!segment.isEmpty()) {
					path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
				}
			}
			route(exchange, path, form(exchange.getRequestURI().getRawQuery()));
		} catch (DateTimeException | NumberFormatException ex) {
			reply(exchange, 400, error(400, "Bad Request: " + ex.getMessage()));
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			reply(exchange, 500, error(500, String.valueOf(ex)));
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException {
		boolean get = exchange.getRequestMethod().equals("GET");
		boolean post = exchange.getRequestMethod().equals("POST");
		int size = path.size();
		boolean googleEvents = get && size == 5 && path.subList(0, 3).equals(List.of("calendar", "v3", "calendars")) && path.get(4).equals("events");
		boolean graph = get && size > 3 && path.get(0).equals("v1.0") && path.get(1).equals("users");
		if (post && path.equals(List.of("token"))) {
			// Google sign-in, JWT bearer grant of a service account; the signature can't be checked (Google has the key).
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean ok = "urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) && form.get("assertion") != null;
			reply(exchange, ok ? 200 : 400, ok ? token() : new JSONObject().put("error", "invalid_grant"));
		} else if (get && path.equals(List.of("common", "discovery", "instance"))) {
			reply(exchange, 200, new JSONObject().put("tenant_discovery_endpoint", "https://login.microsoftonline.com/common/v2.0/.well-known/openid-configuration"));
		} else if (post && size == 4 && path.subList(1, 4).equals(List.of("oauth2", "v2.0", "token"))) {
			// Microsoft sign-in, client credentials grant.
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The client id, secret and tenant are not checked, whereas Microsoft's sign-in
			// rejects wrong ones.
			boolean ok = "client_credentials".equals(form.get("grant_type"));
			reply(exchange, ok ? 200 : 400, ok ? token() : new JSONObject().put("error", "unsupported_grant_type"));
		} else if (!googleEvents && !graph) {
			reply(exchange, 404, error(404, "Not served by the stand-in services"));
		} else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""))) {
			reply(exchange, 401, googleEvents ? error(401, "Invalid Credentials") : error("InvalidAuthenticationToken", "Access token validation failure."));
		} else if (googleEvents) {
			googleEvents(exchange, path.get(3), query);
		} else {
			graph(exchange, path.subList(3, size), outlook.get(path.get(2).toLowerCase(Locale.ROOT)), query);
		}
	}

	private JSONObject token() {
		String token = "standin-" + UUID.randomUUID();
		tokens.add(token);
		// Each token stays valid until the server stops, although expires_in tells clients it
		// lasts 3599 seconds; tokens from Google and Microsoft stop working once they expire.
		return new JSONObject().put("access_token", token).put("expires_in", 3599).put("token_type", "Bearer");
	}

	// ---- Google Calendar: the events list ----

	private void googleEvents(HttpExchange exchange, String calendarId, Map<String, String> query) throws IOException {
		Calendar calendar = google.get(calendarId);
		if (calendar == null) {
			reply(exchange, 404, error(404, "Not Found"));
			return;
		}
		// No nextPageToken is ever sent: events past maxResults are simply dropped, whereas Google
		// returns a page token for fetching the rest.
		int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "250"));
		JSONArray items = new JSONArray();
		for (Event event : calendar.window(query.get("timeMin"), query.get("timeMax"))) {
			if (items.length() == maxResults) {
				break;
			}
			String eid = Base64.getUrlEncoder().withoutPadding().encodeToString((event.id + " " + calendarId).getBytes(StandardCharsets.UTF_8));
			items.put(new JSONObject()
				.put("id", event.id)
				.put("summary", event.json.optString("summary", null))
				.put("description", event.json.optString("description", null))
				.put("location", event.json.optString("location", null))
				.put("htmlLink", event.json.optString("htmlLink", "https://www.google.com/calendar/event?eid=" + eid))
				.put("start", googleTime(event.start, event.allDay, calendar.zone))
				.put("end", googleTime(event.end, event.allDay, calendar.zone)));
		}
		reply(exchange, 200, new JSONObject().put("timeZone", calendar.zone.getId()).put("items", items));
	}

	private static JSONObject googleTime(Instant instant, boolean allDay, ZoneId zone) {
		return allDay ? new JSONObject().put("date", LocalDate.ofInstant(instant, zone).toString())
			: new JSONObject().put("dateTime", OffsetDateTime.ofInstant(instant, zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
	}

	// ---- Microsoft Graph: path is what follows /v1.0/users/{u}/ ----

	private void graph(HttpExchange exchange, List<String> path, List<Calendar> calendars, Map<String, String> query) throws IOException {
		if (calendars == null) {
			reply(exchange, 404, error("ErrorInvalidUser", "The requested user is invalid."));
			return;
		}
		if (path.equals(List.of("calendars"))) {
			JSONArray value = new JSONArray();
			for (Calendar calendar : calendars) {
				value.put(new JSONObject().put("id", calendar.id).put("name", calendar.name).put("isDefaultCalendar", calendar.isDefault));
			}
			reply(exchange, 200, new JSONObject().put("value", value));
			return;
		}
		Calendar calendar = null;
		if (path.get(0).equals("calendar")) {
			for (Calendar one : calendars) {
				if (calendar == null || (one.isDefault && !calendar.isDefault)) {
					calendar = one;
				}
			}
			path = path.subList(1, path.size());
		} else if (path.get(0).equals("calendars") && path.size() > 2) {
			for (Calendar one : calendars) {
				if (one.id.equals(path.get(1))) {
					calendar = one;
				}
			}
			path = path.subList(2, path.size());
		}
		if (calendar != null && path.equals(List.of("calendarView"))) {
			calendarView(exchange, calendar, query);
			return;
		}
		if (calendar != null && path.size() == 2 && path.get(0).equals("events")) {
			for (Event event : calendar.events) {
				if (event.id.equals(path.get(1))) {
					reply(exchange, 200, graphEvent(event));
					return;
				}
			}
		}
		reply(exchange, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
	}

	/** $top (default 10) events from $skip on, and a next link with the next $skip when more follow. */
	private void calendarView(HttpExchange exchange, Calendar calendar, Map<String, String> query) throws IOException {
		// A missing startdatetime or enddatetime leaves that side of the window open here, whereas
		// Graph requires both for calendarView and rejects the request without them.
		List<Event> events = calendar.window(query.get("startdatetime"), query.get("enddatetime"));
		int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
		int end = Math.min(skip + Integer.parseInt(query.getOrDefault("$top", "10")), events.size());
		JSONArray value = new JSONArray();
		for (int i = skip; i < end; i++) {
			value.put(graphEvent(events.get(i)));
		}
		JSONObject answer = new JSONObject().put("value", value);
		if (end < events.size()) {
			String rawQuery = exchange.getRequestURI().getRawQuery();
			rawQuery = (rawQuery == null) ? "" : rawQuery.replaceAll("(^|&)(%24|\\$)skip=[^&]*", "") + "&";
			answer.put("@odata.nextLink", "https://graph.microsoft.com" + exchange.getRequestURI().getRawPath() + "?" + rawQuery + "%24skip=" + end);
		}
		reply(exchange, 200, answer);
	}

	private static JSONObject graphEvent(Event event) {
		JSONArray attendees = new JSONArray();
		JSONArray given = event.json.optJSONArray("attendees");
		for (int i = 0; given != null && i < given.length(); i++) {
			JSONObject attendee = given.getJSONObject(i);
			attendees.put(new JSONObject().put("emailAddress", new JSONObject()
				.put("name", attendee.optString("name"))
				.put("address", attendee.optString("address"))));
		}
		String webLink = "https://outlook.office365.com/owa/?itemid=" + URLEncoder.encode(event.id, StandardCharsets.UTF_8) + "&exvsurl=1&path=/calendar/item";
		// Start and end are always given in UTC: the Prefer: outlook.timezone header, which Graph
		// honours, is ignored.
		return new JSONObject()
			.put("id", event.id)
			.put("subject", event.json.optString("subject"))
			.put("bodyPreview", event.json.optString("bodyPreview"))
			.put("start", new JSONObject().put("dateTime", GRAPH_TIME.format(LocalDateTime.ofInstant(event.start, ZoneOffset.UTC))).put("timeZone", "UTC"))
			.put("end", new JSONObject().put("dateTime", GRAPH_TIME.format(LocalDateTime.ofInstant(event.end, ZoneOffset.UTC))).put("timeZone", "UTC"))
			.put("location", new JSONObject().put("displayName", event.json.optString("location")))
			.put("attendees", attendees)
			.put("isAllDay", event.allDay)
			.put("webLink", event.json.optString("webLink", webLink));
	}

	// ---- helpers ----

	/** "2027-01-15" (start of that day), a date-time with an offset, or one without (in zone); null for null. */
	static Instant instant(String text, ZoneId zone) {
		if (text == null) {
			return null;
		}
		String value = text.trim().replace(' ', '+'); // a '+' that reached us unencoded in a query
		if (value.length() == 10) {
			return LocalDate.parse(value).atStartOfDay(zone).toInstant();
		}
		return value.matches(".*(Z|[+-]\\d\\d:\\d\\d)") ? OffsetDateTime.parse(value).toInstant() : LocalDateTime.parse(value).atZone(zone).toInstant();
	}

	/** The parameters of a query or form, names matched ignoring case. */
	private static Map<String, String> form(String encoded) {
		Map<String, String> form = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String pair : (encoded == null) ? new String[0] : encoded.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.putIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), (nameValue.length < 2) ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	/** An error as Google (a number code) or Graph (a text code) gives it. */
	private static JSONObject error(Object code, String message) {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
