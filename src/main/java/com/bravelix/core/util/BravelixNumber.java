package com.bravelix.core.util;

public class BravelixNumber {
	// 0 when the value is not a whole number
	public static int integerValue(String value) {
		if (!BravelixString.isSet(value)) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
