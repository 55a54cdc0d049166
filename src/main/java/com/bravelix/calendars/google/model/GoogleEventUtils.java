/*
 * Provides static text and date helpers for Google events. cleanDescription flattens an HTML
 * description to plain text through a fixed order of regex replacements. firstInternalLink finds
 * the first link to this Confluence instance, either written directly or wrapped in a Google
 * redirect URL. toDate converts an EventDateTime to a java.util.Date, reading date-only values in
 * the given zone.
 */
package com.bravelix.calendars.google.model;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.util.GeneralUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixString;
import com.google.api.services.calendar.model.EventDateTime;

import java.text.ParseException;
import java.util.Date;

public class GoogleEventUtils {

	public static final String HTML_BR_REGEX = "<[Bb][Rr]\\s*[/]{0,1}>";
	public static final String NEW_LINE_REGEX = "\\n";
	public static final String HTML_NBSP_REGEX = "&nbsp;";
	public static final String HTML_A_REGEX = "<a[^<]*>(.*?)</a>";
	public static final String XML_REGEX = "<[^<]*>";
	public static final String TEXT_LINK_REGEX = "http[s]{0,1}://[^\\s]*";

	public static String cleanDescription(String description, int truncate) {
		description = BravelixString.trimToNull(description);

		// trimToNull makes a whitespace-only description null, so blank input returns an empty
		// string.
		if (!BravelixString.isSet(description)) {
			return "";
		}
		description = description.replaceAll(HTML_BR_REGEX, " ");
		description = description.replaceAll(NEW_LINE_REGEX, " ");
		description = description.replaceAll(HTML_NBSP_REGEX, " ");
		// Anchors collapse to their text first; for example, an anchor around "Agenda" becomes
		// "Agenda", so link text survives the next two steps that delete bare http(s) URLs and
		// turn remaining tags into spaces.
		description = description.replaceAll(HTML_A_REGEX, "$1");
		description = description.replaceAll(TEXT_LINK_REGEX, "");
		description = description.replaceAll(XML_REGEX, " ");
		// A truncate value below 1 returns the whole cleaned string.
		return (truncate < 1) ? description : BravelixString.truncate(description, truncate);
	}

	public static String firstInternalLink(String description) {
		if (!BravelixString.isSet(description)) {
			return "";
		}
		String baseUrl = Confluence.getBaseUrl();
		// dots escaped for use inside the regex below
		String baseUrlRegex = baseUrl.replaceAll("\\.", "\\\\.");
		if (description.contains(baseUrl)) {
			// Keeps the base URL plus the characters after it up to the first quote, whitespace or
			// '<'; (?s) lets the lazy prefix cross line breaks.
			return description.replaceAll("(?s)(.*?)(" + baseUrlRegex + "[^\"'\\s<]*)(.*)", "$2");
		} else {
			// In the redirect case the base URL is matched in its URL-encoded form, as carried in
			// the q parameter.
			baseUrl = GeneralUtil.urlEncode(baseUrl);
			if (description.contains("https://www.google.com/url?q=")) {
				// If the redirect prefix is present but not followed by the encoded base URL, the
				// |.* alternative matches instead, $2 is empty, and the result is an empty string.
				return description.replaceAll("(?s)(.*?)(https://www\\.google\\.com/url\\?q=" + baseUrl + "[^\"']*)(.*)|.*", "$2");
			}
		}
		return "";
	}

	public static TimeZone getTimeZone(EventDateTime eventDateTime, String defaultTimeZone) {
		// Falls back to the default only when the event's zone is null.
		return TimeZone.getInstance((null == eventDateTime.getTimeZone()) ? defaultTimeZone : eventDateTime.getTimeZone());
	}

	public static Date toDate(EventDateTime eventDateTime, String defaultTimeZone) {
		if ((null != eventDateTime.getDate()) && eventDateTime.getDate().isDateOnly()) {
			try {
				// A date-only value is parsed from its string form in the given zone.
				return BravelixDate.parseDate(eventDateTime.getDate().toString(), TimeZone.getInstance(defaultTimeZone));
			} catch (ParseException e) {
				BravelixLog.logError("Couldn't parse date: " + eventDateTime.getDate());
				// On a parse failure the error is logged and the current time is returned instead.
				return new Date();
			}
		}

		// Timed values use the dateTime's epoch milliseconds directly, so the zone argument has no
		// effect on them.
		return new Date(eventDateTime.getDateTime().getValue());
	}

}
