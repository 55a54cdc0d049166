package com.bravelix.core.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SafeId {
	// A new unique id of letters and digits
	public static String globalSafeId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// The same id for the same prefix and seed; only letters, digits, '_' and '-'
	public static String globalSafeId(String prefix, String seed) {
		String safePrefix = (prefix == null) ? "" : prefix.replaceAll("[^A-Za-z0-9_-]", "_");
		String seedBytes = safePrefix + "\n" + ((seed == null) ? "" : seed);
		String hash = UUID.nameUUIDFromBytes(seedBytes.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		return safePrefix.isEmpty() ? hash : safePrefix + "_" + hash;
	}
}
