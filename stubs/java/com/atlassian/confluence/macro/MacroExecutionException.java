// Stand-in for Confluence's MacroExecutionException (the host program can't be had here): a macro that failed to render.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
	public MacroExecutionException(String message) {
		super(message);
	}

	public MacroExecutionException(Throwable cause) {
		super(cause);
	}
}
