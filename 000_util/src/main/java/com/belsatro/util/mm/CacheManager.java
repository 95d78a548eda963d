package com.belsatro.util.mm;

/**
 * Holds the default cache and the caches set for single threads.
 */
public final class CacheManager {
	private static Cache defaultCache;
	private static final ThreadLocal<Cache> THREAD_LOCAL = new ThreadLocal<Cache>();

	private CacheManager() {
	}

	/**
	 * The cache of the current thread: the one set for it, else the default.
	 */
	public static Cache get() {
		Cache c = THREAD_LOCAL.get();
		return c != null ? c : getDefault();
	}

	/**
	 * The default cache; an {@link LRUCache} of 3000 entries until another is set.
	 */
	public static synchronized Cache getDefault() {
		if (defaultCache == null)
			defaultCache = new LRUCache(3000);
		return defaultCache;
	}

	public static synchronized void setDefault(Cache cache) {
		defaultCache = cache;
	}

	public static Cache getThreadLocal() {
		return THREAD_LOCAL.get();
	}

	public static void setThreadLocal(Cache cache) {
		THREAD_LOCAL.set(cache);
	}

	public static void removeThreadLocal() {
		THREAD_LOCAL.remove();
	}
}
