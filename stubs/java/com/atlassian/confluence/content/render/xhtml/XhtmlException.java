// Stand-in for Confluence's XhtmlException (the host program can't be had here): storage format that can't be read.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
	public XhtmlException(String message) {
		super(message);
	}

	public XhtmlException(String message, Throwable cause) {
		super(message, cause);
	}
}
