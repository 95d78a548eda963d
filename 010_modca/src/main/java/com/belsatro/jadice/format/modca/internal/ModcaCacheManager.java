package com.belsatro.jadice.format.modca.internal;

import com.belsatro.util.mm.CacheManager;

/**
 * The Class ModcaCacheManager.
 */
public class ModcaCacheManager {
  /**
   * Puts a value into the default cache.
   * 
   * @param group the group
   * @param key the key
   * @param value the value
   * @param cost the cost
   * 
   * @see com.belsatro.util.mm.CacheManager#put(java.lang.Object, java.lang.Object, java.lang.Object, int)
   */
  public static void put(
    Object group,
    Object key,
    Object value,
    int cost) {
    // Thin wrapper over the default CacheManager. Entries are addressed by the group and key pair,
    // and cost is passed through unchanged.
    CacheManager.getDefault().put(group, key, value, cost);
  }

  /**
   * Gets a value from the default cache.
   * 
   * @param group the group
   * @param key the key
   * 
   * @return the object
   * 
   * @see com.belsatro.util.mm.CacheManager#get(java.lang.Object, java.lang.Object)
   */
  public static Object get(Object group, Object key) {
    // Looks up the same default cache that put writes to, using the same group and key pair.
    return CacheManager.getDefault().get(group, key);
  }

}
