// Stand-in for Confluence's REST model PageResponse (the host program can't be had here): one slice of results.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public class PageResponse<T> {
	private final List<T> results;

	public PageResponse(List<T> results) {
		this.results = results;
	}

	public List<T> getResults() {
		return results;
	}
}
