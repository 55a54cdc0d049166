// Stand-in for Atlassian Bandana's BandanaManager (Confluence can't be had here): the host's key-value settings store.
package com.atlassian.bandana;

public interface BandanaManager {
	Object getValue(BandanaContext context, String key);

	void setValue(BandanaContext context, String key, Object value);
}
