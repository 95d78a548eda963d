/*
 * Combines two caches: reads fall back from the primary to the secondary, writes and clear touch
 * only the primary, and removals reach both.
 */
package com.belsatro.jadice.document.internal.mm;

import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.LRUCache;

/**
 * Primitive implementation of a cache composed of two other <code>Cache</code>s.
 * 
 */
public class CompositeCache implements Cache {
  private final Cache primary;
  private final Cache secondary;
  
  /**
   * Checked once at construction so each put can trigger the secondary's expiry scheduling without
   * a type test.
   */
  private final boolean isSecondaryLRUCache;

  public CompositeCache(final Cache primary, final Cache secondary) {
    if (primary == null || secondary == null) {
      throw new IllegalArgumentException("Either primary or secondary cache is null.");
    }
    
    this.primary = primary;
    this.secondary = secondary;
    
    this.isSecondaryLRUCache = secondary instanceof LRUCache;
  }

  @Override
  public Object put(Object key, Object data, int timeOut) {
    // Only the primary receives new data; the secondary is merely given a chance to schedule
    // expiry.
    if (isSecondaryLRUCache) {
      ((LRUCache) secondary).scheduleExpiry();
    }
    
    return primary.put(key, data, timeOut);
  }

  @Override
  public Object put(Object key, Object subKey, Object data, int lifetime) {
    if (isSecondaryLRUCache) {
      ((LRUCache) secondary).scheduleExpiry();
    }
    
    return primary.put(key, subKey, data, lifetime);
  }

  @Override
  public Object get(Object key) {
    Object data = primary.get(key);
    
    // A null from the primary cannot be told apart from a miss, so the lookup falls through to the
    // secondary.
    return data != null ? data : secondary.get(key);
  }

  @Override
  public Object get(Object key, Object subKey) {
    Object data = primary.get(key, subKey);
    
    return data != null ? data : secondary.get(key, subKey);
  }

  @Override
  public void clear() {
    // The secondary keeps its entries, so a get after clear can still return data from it.
    primary.clear();
  }

  @Override
  public Object remove(Object key) {
    Object data = primary.remove(key);
    Object secondaryData = secondary.remove(key);
    
    // The key is removed from both caches; the primary's value is returned if it held one.
    return data != null ? data : secondaryData;
  }

  @Override
  public Object remove(Object key, Object subKey) {
    Object data = primary.remove(key, subKey);
    Object secondaryData = secondary.remove(key, subKey);
    
    return data != null ? data : secondaryData;
  }
}
