package com.belsatro.util.mm;

/**
 * Adapts an {@link LRUCache}'s size high-water mark to the heap: before each expiry it is set to
 * half of the heap not used by others than the cache.
 */
public class AdaptiveSizeManagementStrategy {
	private final LRUCache cache;

	public AdaptiveSizeManagementStrategy(LRUCache cache) {
		this.cache = cache;
	}

	void adapt() {
		Runtime rt = Runtime.getRuntime();
		long usedByOthers = rt.totalMemory() - rt.freeMemory() - cache.getSizeEstimate();
		cache.setSizeHighwaterMark((int) Math.min(Integer.MAX_VALUE, Math.max(0, rt.maxMemory() - usedByOthers) / 2));
	}
}
