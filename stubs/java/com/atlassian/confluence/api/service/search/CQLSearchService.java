// Stand-in for Confluence's CQLSearchService (the host program can't be had here): searches content with a CQL query.
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchContext;

public interface CQLSearchService {
	PageResponse<Content> searchContent(String cql, SearchContext context, PageRequest request, Expansion... expansions);
}
