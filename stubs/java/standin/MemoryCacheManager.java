// Stand-in host's CacheManager (Confluence's cache can't be had here): in-memory caches that load through their CacheLoader.
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one in-memory cache per name, built from the first loader and settings given; misses and
 * expired entries are reloaded, non-null results stored, evicting least-recently-used entries
 * beyond the entry limit.
 */
public class MemoryCacheManager implements CacheManager {
	private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
		return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(loader, settings));
	}

	private static class MemoryCache<K, V> implements Cache<K, V> {
		private final CacheLoader<K, V> loader;
		private final long expireAfterWriteMillis;
		private final Map<K, Entry<V>> entries;

		MemoryCache(CacheLoader<K, V> loader, CacheSettings settings) {
			this.loader = loader;
			this.expireAfterWriteMillis = (settings == null) ? 0 : settings.getExpireAfterWriteMillis();
			final int maxEntries = (settings == null) ? 0 : settings.getMaxEntries();
			this.entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
					return maxEntries > 0 && size() > maxEntries;
				}
			};
		}

		@Override
		public V get(K key) {
			synchronized (entries) {
				Entry<V> entry = entries.get(key);
				if (entry != null && (expireAfterWriteMillis <= 0
						|| System.currentTimeMillis() - entry.written < expireAfterWriteMillis)) {
					return entry.value;
				}
				entries.remove(key);
			}
			V value = loader.load(key);
			if (value != null) {
				synchronized (entries) {
					entries.put(key, new Entry<>(value));
				}
			}
			return value;
		}

		@Override
		public void removeAll() {
			synchronized (entries) {
				entries.clear();
			}
		}
	}

	private static class Entry<V> {
		final V value;
		final long written = System.currentTimeMillis();

		Entry(V value) {
			this.value = value;
		}
	}
}
