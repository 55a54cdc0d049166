// Stand-in for Atlassian Cache's CacheManager (Confluence can't be had here): hands out named caches.
package com.atlassian.cache;

public interface CacheManager {
	<K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
