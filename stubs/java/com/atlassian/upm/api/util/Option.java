// Stand-in for Atlassian UPM's Option (Confluence's Marketplace can't be had here): a value or none.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
	private static final Option<?> NONE = new Option<>(null);

	private final T value;

	private Option(T value) {
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> none() {
		return (Option<T>) NONE;
	}

	public static <T> Option<T> some(T value) {
		if (value == null) {
			throw new NullPointerException("Option.some(null)");
		}
		return new Option<>(value);
	}

	public boolean isDefined() {
		return value != null;
	}

	public T get() {
		if (value == null) {
			throw new NoSuchElementException("Option.none().get()");
		}
		return value;
	}
}
