// Stand-in for Confluence's REST model PageRequest (the host program can't be had here): which slice of results to return.
package com.atlassian.confluence.api.model.pagination;

public interface PageRequest {
	int getStart();

	int getLimit();
}
