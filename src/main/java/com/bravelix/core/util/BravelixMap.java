package com.bravelix.core.util;

import java.util.HashMap;

@SuppressWarnings("serial")
public class BravelixMap<K, V> extends HashMap<K, V> {
	// The values in their natural (Comparable) order
	public BravelixList<V> sortedValues() {
		BravelixList<V> values = new BravelixList<V>(size());
		values.addAll(values());
		values.sort(null);
		return values;
	}
}
