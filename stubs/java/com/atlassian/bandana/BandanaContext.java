// Stand-in for Atlassian Bandana's BandanaContext (Confluence can't be had here): the scope a stored setting belongs to.
package com.atlassian.bandana;

public interface BandanaContext {
}
