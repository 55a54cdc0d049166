// Stand-in for Confluence's REST model Content (the host program can't be had here): a search hit, only its id.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

public class Content {
	private final ContentId id;

	public Content(ContentId id) {
		this.id = id;
	}

	public ContentId getId() {
		return id;
	}
}
