// Stand-in for Confluence's FieldDescriptor (the host program can't be had here): one named field of a search index entry.
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
	private final String name;
	private final String value;
	private final Store store;
	private final Index index;

	public FieldDescriptor(String name, String value, Store store, Index index) {
		this.name = name;
		this.value = value;
		this.store = store;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public enum Store {
		YES, NO
	}

	public enum Index {
		ANALYZED, NOT_ANALYZED, NO
	}
}
