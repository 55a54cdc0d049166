// Stand-in for Confluence's PageManager (the host program can't be had here): finds pages by id.
package com.atlassian.confluence.pages;

public interface PageManager {
	AbstractPage getAbstractPage(long id);
}
