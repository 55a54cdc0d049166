package com.bravelix.core.util;

import java.util.regex.Pattern;

public class BravelixString {
	protected static final String ELLIPSES = "...";

	public static boolean isSet(String value) {
		return (value != null) && !value.trim().isEmpty();
	}

	// Splits at each occurrence of the literal delimiter, keeping empty pieces
	public static BravelixList<String> split(String value, String delimiter) {
		if (value == null) {
			return new BravelixList<String>();
		}
		return new BravelixList<String>(value.split(Pattern.quote(delimiter), -1));
	}

	// Trimmed pieces between commas, without the empty ones
	public static BravelixList<String> splitCommaSeparated(String value) {
		BravelixList<String> pieces = new BravelixList<String>();
		for (String piece : split(value, ",")) {
			if (isSet(piece)) {
				pieces.add(piece.trim());
			}
		}
		return pieces;
	}

	public static String trimToNull(String value) {
		return isSet(value) ? value.trim() : null;
	}

	public static String truncate(String value, int length) {
		return truncate(value, length, true);
	}

	// At most length characters; with ellipses, the last three of them are "..."
	public static String truncate(String value, int length, boolean ellipsesAtEnd) {
		if ((value == null) || (value.length() <= length)) {
			return value;
		}
		if (length < 0) {
			return "";
		}
		if (!ellipsesAtEnd || (length <= ELLIPSES.length())) {
			return value.substring(0, length);
		}
		return value.substring(0, length - ELLIPSES.length()) + ELLIPSES;
	}
}
