// Stand-in for Confluence's ConfluenceBandanaContext (the host program can't be had here): only the global context.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext {
	public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();

	public ConfluenceBandanaContext() {
	}

	@Override
	public boolean equals(Object other) {
		// Every instance equals every other here, unlike Confluence's class, which also compares
		// the space key.
		return other instanceof ConfluenceBandanaContext;
	}

	@Override
	public int hashCode() {
		return ConfluenceBandanaContext.class.hashCode();
	}
}
