/*
 * Sends info, warning and error messages to one SLF4J logger named com.bravelix, which every
 * caller shares. The two-argument logError also logs the exception's stack trace.
 */
package com.bravelix.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BravelixLog {
	protected static final Logger LOGGER = LoggerFactory.getLogger("com.bravelix");

	public static void log(String message) {
		LOGGER.info(message);
	}

	public static void logError(String message) {
		LOGGER.error(message);
	}

	public static void logError(String message, Throwable ex) {
		LOGGER.error(message, ex);
	}

	public static void logWarning(String message) {
		LOGGER.warn(message);
	}
}
