// Stand-in for Confluence's REST model SearchContext (the host program can't be had here): the (empty) context of a CQL search.
package com.atlassian.confluence.api.model.search;

public class SearchContext {
	private SearchContext() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private Builder() {
		}

		public SearchContext build() {
			return new SearchContext();
		}
	}
}
