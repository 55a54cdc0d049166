// Stand-in for Atlassian Cache's CacheLoader (Confluence can't be had here): computes a value a cache is missing.
package com.atlassian.cache;

import javax.annotation.Nonnull;

public interface CacheLoader<K, V> {
	@Nonnull
	V load(@Nonnull K key);
}
