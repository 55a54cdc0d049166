// Stand-in for Atlassian Cache's Cache (Confluence can't be had here): a named cache that loads missing values.
package com.atlassian.cache;

public interface Cache<K, V> {
	V get(K key);

	void removeAll();
}
