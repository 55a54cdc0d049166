// Stand-in for Confluence's ConfluenceIndexer (the host program can't be had here): (re)indexes a page.
package com.atlassian.confluence.search;

import com.atlassian.confluence.pages.AbstractPage;

public interface ConfluenceIndexer {
	void index(AbstractPage page);
}
