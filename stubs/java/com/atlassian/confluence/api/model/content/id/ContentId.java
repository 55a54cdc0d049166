// Stand-in for Confluence's REST model ContentId (the host program can't be had here): a content's numeric id.
package com.atlassian.confluence.api.model.content.id;

public class ContentId {
	private final long id;

	private ContentId(long id) {
		this.id = id;
	}

	public static ContentId of(long id) {
		return new ContentId(id);
	}

	public long asLong() {
		return id;
	}
}
