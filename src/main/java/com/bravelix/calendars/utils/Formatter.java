/*
 * Static wrappers that forward date formatting and string truncation to BravelixDate and
 * BravelixString.
 */
package com.bravelix.calendars.utils;

import com.atlassian.confluence.core.TimeZone;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixString;

import java.util.Date;

public class Formatter {

	public static String format(Date date, TimeZone confluenceTimeZone, String format) {
		// Unlike formatDateTime below, this passes a caller-supplied pattern and true as the last
		// argument to BravelixDate.formatDateTime.
		return BravelixDate.formatDateTime(date, confluenceTimeZone, format, true);
	}
	public static String formatDateTime(Date start, TimeZone confluenceTimeZone) {
		return BravelixDate.formatDateTime(start, confluenceTimeZone);
	}
	public static String truncate(String str, int length) {
		return BravelixString.truncate(str, length);
	}
	public static String truncate(String str, int length, boolean ellipsesAtEnd) {
		return BravelixString.truncate(str, length, ellipsesAtEnd);
	}	
}
