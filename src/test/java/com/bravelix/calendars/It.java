package com.bravelix.calendars;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.bravelix.calendars.outlook.model.OutlookCalendar;
import com.bravelix.calendars.outlook.model.OutlookCredential;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ExtensionContext.Store.CloseableResource;
import standin.ConfluenceHost;
import standin.services.StandInServices;

/** One stand-in host and services for the whole run; HTTP as a user; the data that the tests serve. */
public class It implements BeforeAllCallback {
	public static final String CI = "/plugins/calendar-integrations/";
	public static final PluginLicenseManager LICENSED = () -> Option.some(new PluginLicense() {
		public Option<LicenseError> getError() { return Option.none(); }
		public boolean isActive() { return true; }
	});
	public static ConfluenceHost host;
	public static final Web ADMIN = new Web("admin"), USER = new Web("user");
	static StandInServices services;
	static Path home;
	static String pem;
	static final JSONObject data = new JSONObject().put("google", new JSONObject()).put("outlook", new JSONObject());

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		synchronized (It.class) {
			if (host == null) {
				home = Files.createTempDirectory("calendar-tests");
				serve("google", "none", new JSONObject());
				host = ConfluenceHost.start(0, home.toFile());
				host.setPluginLicenseManager(LICENSED);
				context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put("host", (CloseableResource) () -> {
					host.stop();
					services.stop();
				});
			}
		}
	}

	/** Puts one calendar (google) or user (outlook) into the services' data, and restarts them with it. */
	static synchronized void serve(String kind, String id, Object value) throws Exception {
		data.getJSONObject(kind).put(id, value);
		if (services != null) {
			services.stop();
		}
		Path file = Files.writeString(home.resolve("data.json"), data.toString());
		services = StandInServices.start(file.toFile());
	}

	public static ZonedDateTime when(int day, int hour) {
		return LocalDate.now().plusDays(day).atTime(hour, 0).atZone(ZoneId.systemDefault());
	}

	/** An event of either service, `day` days from today (Google reads summary/description, Graph subject/bodyPreview). */
	public static JSONObject ev(String id, String summary, String text, int day, int hour) {
		return new JSONObject().put("id", id).put("summary", summary).put("subject", summary).put("description", text)
				.put("bodyPreview", text).put("location", "Room " + id)
				.put("start", when(day, hour).toOffsetDateTime().toString()).put("end", when(day, hour + 1).toOffsetDateTime().toString());
	}

	/** A Google calendar whose id is its service account's client_email, with that account's key uploaded. */
	public static void google(String email, JSONObject... events) throws Exception {
		serve("google", email, new JSONObject().put("timeZone", ZoneId.systemDefault().getId()).put("events", new JSONArray(List.of(events))));
		uploadKey(email + ".json", email);
	}

	/** An Outlook calendar `cal` (macro id and Graph id) of user cal@o.example, with its credential and calendar saved. */
	public static void outlook(String cal, JSONObject... events) throws Exception {
		String user = cal + "@o.example";
		serve("outlook", user, new JSONArray().put(new JSONObject().put("id", cal).put("isDefault", true).put("events", new JSONArray(List.of(events)))));
		new OutlookCredential("cred-" + cal, "", user, "", "app", "secret", "tenant").save();
		new OutlookCalendar("cal-" + cal, "Calendar " + cal, "cred-" + cal, cal, cal, "red").save();
	}

	public static HttpResponse<String> uploadKey(String filename, String email) throws Exception {
		synchronized (It.class) {
			if (pem == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'})
						.encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
			}
		}
		return ADMIN.upload(CI + "google-credentials-upload.action", filename, new JSONObject().put("type", "service_account")
				.put("client_email", email).put("client_id", "1").put("private_key_id", "1").put("private_key", pem)
				.put("token_uri", "https://oauth2.googleapis.com/token").toString());
	}

	public static String macro(String name, String... parameters) {
		StringBuilder xml = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
		}
		return xml.append("</ac:structured-macro>").toString();
	}

	/** Saves a page as admin; the response is the page shown (after the redirect). */
	public static HttpResponse<String> page(String title, String body) throws Exception {
		return ADMIN.post("/pages", "title", title, "body", body);
	}

	public static String search(String words, String field) throws Exception {
		return ADMIN.get("/search?q=" + words + "&field=" + field).body();
	}

	public static String credentialId(String userId) {
		return OutlookCredential.getCredentials().stream().filter(c -> userId.equals(c.getUserId())).findFirst().orElseThrow().getId();
	}

	public static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	public static void assertOrder(String text, String... parts) {
		int at = -1;
		for (String part : parts) {
			int next = text.indexOf(part);
			assertTrue(next > at, part + " missing or out of order in:\n" + text);
			at = next;
		}
	}

	/** Requests as one user (os_username on each URL, the session in a cookie), redirects followed. */
	public static class Web {
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		final String user;

		Web(String user) {
			this.user = user;
		}

		public HttpResponse<String> get(String path) throws Exception {
			return send(request(path).GET());
		}

		public HttpResponse<String> post(String path, String... form) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			return send(request(path).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
		}

		HttpResponse<String> upload(String path, String filename, String content) throws Exception {
			String body = "--b0undary\r\nContent-Disposition: form-data; name=\"credentials\"; filename=\"" + filename
					+ "\"\r\nContent-Type: application/json\r\n\r\n" + content + "\r\n--b0undary--\r\n";
			return send(request(path).header("Content-Type", "multipart/form-data; boundary=b0undary").POST(HttpRequest.BodyPublishers.ofString(body)));
		}

		HttpRequest.Builder request(String path) {
			return HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path + (path.contains("?") ? "&" : "?") + "os_username=" + user));
		}

		HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
	}
}
