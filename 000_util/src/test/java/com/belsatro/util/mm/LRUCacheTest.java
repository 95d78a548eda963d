/*
 * Checks LRUCache eviction by object count and by summed weight, with entries stored under a key
 * alone or under a key and sub key.
 */
package com.belsatro.util.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LRUCacheTest {

	@Test
	public void evictsLeastRecentlyUsedKeyOrSubKeyBeyondObjectCount() {
		LRUCache cache = new LRUCache(3);
		cache.setExpiryObjectCountRatio(0);
		cache.put("a", "a-data", 1);
		cache.put("a", "x", "ax-data", 1);
		cache.put("b", "x", "bx-data", 1);
		// Touches only the plain entry a, so a/x stays the oldest and is the one evicted when c
		// makes four objects.
		cache.get("a");
		cache.put("c", "c-data", 1);

		assertNull(cache.get("a", "x"));
		assertEquals("a-data", cache.get("a"));
		assertEquals("bx-data", cache.get("b", "x"));
		assertEquals("c-data", cache.get("c"));
		assertEquals(3, cache.getObjectCount());
	}

	@Test
	public void evictsBeyondSizeHighwaterMarkAndTracksReplacedWeights() {
		LRUCache cache = new LRUCache(100);
		cache.setExpiryObjectCountRatio(0);
		cache.setSizeHighwaterMark(100);
		cache.put("k", "s1", "one", 50);
		// Replacing s1 swaps its weight 50 for 40, so together with s2 the estimate is 40 + 50 =
		// 90.
		cache.put("k", "s1", "one'", 40);
		cache.put("k", "s2", "two", 50);
		assertEquals(90, cache.getSizeEstimate());

		// 90 + 50 = 140 exceeds the mark of 100, and dropping the oldest entry, s1 at 40, brings
		// the estimate back to 100.
		cache.put("k", "s3", "three", 50);

		assertNull(cache.get("k", "s1"));
		assertEquals("two", cache.get("k", "s2"));
		assertEquals("three", cache.get("k", "s3"));
		assertEquals(100, cache.getSizeEstimate());
	}
}
