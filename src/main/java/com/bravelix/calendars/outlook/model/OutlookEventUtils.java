/*
 * Turns Microsoft Graph events into values the calendar code uses: a plain-text description, the
 * first link back into this wiki, start and end as Date, and a Confluence TimeZone. The
 * description helpers run regex passes in a fixed order. The date helpers read the Graph date-time
 * text as GMT. The time zone lookup uses a static table that is filled once when the class loads
 * and is only read after that.
 */
package com.bravelix.calendars.outlook.model;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.util.GeneralUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixString;
import com.microsoft.graph.models.DateTimeTimeZone;
import com.microsoft.graph.models.Event;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OutlookEventUtils {

  /**
   * Keys are Outlook display names such as "(UTC+01:00) Brussels, Copenhagen, Madrid, Paris".
   * Several keys share one zone: both Hawaii and Aleutian Islands map to HST, and both Pyongyang
   * and Seoul map to Asia/Seoul.
   */
  private static final Map<String, String> OUTLOOK_TO_JAVA_TIMEZONES = loadTimeZones();

  public static final String HTML_BR_REGEX = "<[Bb][Rr]\\s*[/]{0,1}>";

  public static final String NEW_LINE_REGEX = "\\n";

  public static final String HTML_NBSP_REGEX = "&nbsp;";

  public static final String HTML_A_REGEX = "<a[^<]*>(.*?)</a>";

  public static final String XML_REGEX = "<[^<]*>";

  public static final String TEXT_LINK_REGEX = "http[s]{0,1}://[^\\s]*";

  /**
   * Returns "" for unset input. Line breaks and tags become spaces rather than being deleted, so
   * words on either side stay apart. The result is not trimmed, so runs of spaces can remain.
   */
  public static String cleanDescription(String description) {
    if (!BravelixString.isSet(description)) return "";
    description = description.replaceAll(HTML_BR_REGEX, " ");
    description = description.replaceAll(NEW_LINE_REGEX, " ");
    description = description.replaceAll(HTML_NBSP_REGEX, " ");
    // Anchors are reduced to their link text before bare URLs are stripped, so "<a
    // href=...>Docs</a>" leaves "Docs" instead of losing the text. The lazy group stops at the
    // first closing tag. Unlike the line-break pattern, this pattern is case-sensitive.
    description = description.replaceAll(HTML_A_REGEX, "$1");
    // Only after that are bare http or https URLs removed, each up to the next whitespace.
    description = description.replaceAll(TEXT_LINK_REGEX, "");
    // Whatever tags remain are replaced by a space.
    description = description.replaceAll(XML_REGEX, " ");
    return description;
  }

  /**
   * Return the first internal link in the description,
   * either as a plain link starting with the wiki base URL
   * or as a Google redirect link wrapping it.
   */
  public static String firstInternalLink(String description) {
    if (!BravelixString.isSet(description)) return "";
    String baseUrl = Confluence.getBaseUrl();
    // Dots are escaped so they match literally once the base URL is spliced into the patterns
    // below.
    String baseUrlRegex = baseUrl.replaceAll("\\.", "\\\\.");
    if (description.contains(baseUrl)) {
      // The lazy prefix and (?s) make the capture start at the first occurrence of the base URL,
      // even across lines. The capture ends before a quote, apostrophe, whitespace or '<', and the
      // whole description is replaced by it. For "see <base>/display/X here" the result is
      // "<base>/display/X".
      return description.replaceAll("(?s)(.*?)(" + baseUrlRegex + "[^\"'\\s<]*)(.*)", "$2");
    }
    // In the redirect form, the wiki link is carried percent-encoded after q=, so the encoded base
    // URL is what must follow it.
    String encodedBaseUrl = GeneralUtil.urlEncode(baseUrl);
    if (description.contains("https://www.google.com/url?q=")) {
      // When a redirect is present but does not wrap the encoded base URL, the first alternative
      // fails and ".*" matches instead. $2 is then empty, so "" is returned. Unlike the plain
      // case, this capture runs on through whitespace up to a quote or apostrophe.
      return description.replaceAll("(?s)(.*?)(https://www\\.google\\.com/url\\?q="
        + encodedBaseUrl + "[^\"']*)(.*)|.*", "$2");
    }
    return "";
  }

  /**
   * Gets its result the same way as getStart, including null on a parse failure.
   */
  public static Date getEnd(Event event) {
    return parseDate(event.end);
  }

  public static Date getStart(Event event) {
    return parseDate(event.start);
  }

  /**
   * Looks up the event's original start time zone name in the table. Names missing from the table
   * give null, so callers need their own fallback.
   */
  public static TimeZone getTimeZone(Event event) {
    String javaTimeZone = OUTLOOK_TO_JAVA_TIMEZONES.get(event.originalStartTimeZone);
    return BravelixString.isSet(javaTimeZone)
      ? TimeZone.getInstance(javaTimeZone)
      : null;
  }

  private static Map<String, String> loadTimeZones() {
    Map<String, String> map = new HashMap<>();
    map.put("(UTC-10:00) Aleutian Islands", "HST");
    map.put("(UTC-10:00) Hawaii", "HST");
    map.put("(UTC-09:00) Alaska", "AST");
    map.put("(UTC-08:00) Baja California", "America/Los_Angeles");
    map.put("(UTC-08:00) Pacific Time (US & Canada)", "America/Los_Angeles");
    map.put("(UTC-07:00) Mountain Time (US & Canada)", "America/Denver");
    map.put("(UTC-07:00) Chihuahua, La Paz, Mazatlan", "America/Mazatlan");
    map.put("(UTC-07:00) Arizona", "America/Phoenix");
    map.put("(UTC-06:00) Central America", "America/Belize");
    map.put("(UTC-06:00) Central Time (US & Canada)", "America/Chicago");
    map.put("(UTC-06:00) Guadalajara, Mexico City, Monterrey", "America/Mexico_City");
    map.put("(UTC-06:00) Saskatchewan", "America/Regina");
    map.put("(UTC-06:00) Easter Island", "GMT-06:00");
    map.put("(UTC-05:00) Bogota, Lima, Quito, Rio Branco", "America/Bogota");
    map.put("(UTC-05:00) Indiana (East)", "America/Indianapolis");
    map.put("(UTC-05:00) Eastern Time (US & Canada)", "America/New_York");
    map.put("(UTC-04:00) Caracas", "America/Caracas");
    map.put("(UTC-04:00) Atlantic Time (Canada)", "America/Halifax");
    map.put("(UTC-03:30) Newfoundland", "America/St_Johns");
    map.put("(UTC-03:00) City of Buenos Aires", "America/Buenos_Aires");
    map.put("(UTC-03:00) Greenland", "America/Godthab");
    map.put("(UTC-04:00) Santiago", "America/Santiago");
    map.put("(UTC-03:00) Brasilia", "America/Sao_Paulo");
    map.put("(UTC-01:00) Azores", "Atlantic/Azores");
    map.put("(UTC-01:00) Cabo Verde Is.", "Atlantic/Cape_Verde");
    map.put("(UTC+01:00) Casablanca", "Africa/Casablanca");
    map.put("(UTC+00:00) Dublin, Edinburgh, Lisbon, London", "Europe/Dublin");
    map.put("(UTC) Coordinated Universal Time", "GMT");
    map.put("(UTC+00:00) Monrovia, Reykjavik", "GMT");
    map.put("(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague", "Europe/Belgrade");
    map.put("(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "Europe/Berlin");
    map.put("(UTC+01:00) Brussels, Copenhagen, Madrid, Paris", "Europe/Paris");
    map.put("(UTC+01:00) Sarajevo, Skopje, Warsaw, Zagreb", "Europe/Warsaw");
    map.put("(UTC+02:00) Cairo", "Africa/Cairo");
    map.put("(UTC+02:00) Harare, Pretoria", "Africa/Harare");
    map.put("(UTC+02:00) Jerusalem", "Asia/Jerusalem");
    map.put("(UTC+02:00) Athens, Bucharest", "Europe/Athens");
    map.put("(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "Europe/Helsinki");
    map.put("(UTC+03:00) Nairobi", "Africa/Nairobi");
    map.put("(UTC+03:00) Baghdad", "Asia/Baghdad");
    map.put("(UTC+03:00) Kuwait, Riyadh", "Asia/Kuwait");
    map.put("(UTC+03:00) Minsk", "Europe/Minsk");
    map.put("(UTC+03:00) Moscow, St. Petersburg", "Europe/Moscow");
    map.put("(UTC+03:30) Tehran", "Asia/Tehran");
    map.put("(UTC+04:00) Baku", "Asia/Baku");
    map.put("(UTC+04:00) Abu Dhabi, Muscat", "Asia/Muscat");
    map.put("(UTC+04:30) Kabul", "Asia/Kabul");
    map.put("(UTC+05:00) Islamabad, Karachi", "Asia/Karachi");
    map.put("(UTC+05:45) Kathmandu", "Asia/Katmandu");
    map.put("(UTC+06:00) Dhaka", "Asia/Dhaka");
    map.put("(UTC+06:30) Yangon (Rangoon)", "Asia/Rangoon");
    map.put("(UTC+07:00) Bangkok, Hanoi, Jakarta", "Asia/Bangkok");
    map.put("(UTC+07:00) Krasnoyarsk", "Asia/Krasnoyarsk");
    map.put("(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi", "Asia/Hong_Kong");
    map.put("(UTC+08:00) Irkutsk", "Asia/Irkutsk");
    map.put("(UTC+08:00) Kuala Lumpur, Singapore", "Asia/Kuala_Lumpur");
    map.put("(UTC+08:00) Taipei", "Asia/Taipei");
    map.put("(UTC+08:00) Perth", "Australia/Perth");
    map.put("(UTC+09:00) Pyongyang", "Asia/Seoul");
    map.put("(UTC+09:00) Seoul", "Asia/Seoul");
    map.put("(UTC+09:00) Osaka, Sapporo, Tokyo", "Asia/Tokyo");
    map.put("(UTC+09:00) Yakutsk", "Asia/Yakutsk");
    map.put("(UTC+09:30) Adelaide", "Australia/Adelaide");
    map.put("(UTC+09:30) Darwin", "Australia/Darwin");
    map.put("(UTC+10:00) Vladivostok", "Asia/Vladivostok");
    map.put("(UTC+10:00) Brisbane", "Australia/Brisbane");
    map.put("(UTC+10:00) Hobart", "Australia/Hobart");
    map.put("(UTC+10:00) Canberra, Melbourne, Sydney", "Australia/Sydney");
    map.put("(UTC+12:00) Auckland, Wellington", "Pacific/Auckland");
    map.put("(UTC+12:00) Fiji", "Pacific/Fiji");
    return map;
  }

  /**
   * The text is cut at the first dot, so a value with fractional seconds keeps only whole seconds
   * and fits the pattern. The timeZone field of the argument is never consulted: the text is
   * always read as GMT. A ParseException is logged as a warning and yields null instead of
   * propagating.
   */
  public static Date parseDate(DateTimeTimeZone date) {
    try {
      String dateTime = date.dateTime;
      // Fractional seconds are dropped.
      dateTime = dateTime.contains(".") ? dateTime.split("\\.")[0] : dateTime;
      return BravelixDate.parseDate("yyyy'-'MM'-'dd'T'HH':'mm':'ss", dateTime, TimeZone.getInstance("GMT"));
    } catch (ParseException ex) {
      BravelixLog.logWarning("Failed to parse Microsoft Graph date: " + date.dateTime);
      return null;
    }
  }
}
