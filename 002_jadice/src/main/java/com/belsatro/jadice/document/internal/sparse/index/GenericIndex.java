package com.belsatro.jadice.document.internal.sparse.index;

import java.io.Serializable;

/**
 * Registry of named indexes, looked up by name. Both getters return null for an unknown name.
 * Sorted sets require Comparable keys and values so that getAll can return values in order. Maps
 * only need Serializable types.
 */
public interface GenericIndex {
  /**
   * A generic index for storing (and retrieving) sorted sets of (key, value)-pairs.
   * 
   * @param <K1>
   *          key index
   * @param <K2>
   *          value type
   */
  interface IndexSet<K1, K2> {
    /**
     * Retrieves all values bound to the given key, ordered by the value.
     * 
     * @param key
     *          the key
     * 
     * @return all values or null if the key is not in the index
     */
    Iterable<K2> getAll (K1 key);
  }

  /**
   * A generic index for storing (and retrieving) maps of (key, value)-pairs.
   * 
   * @param <K1>
   *          key type
   * @param <K2>
   *          value type
   */
  interface IndexMap<K1, K2> {
    /**
     * Retrieves the values bound to the given key.
     * 
     * @param key
     *          the key
     * 
     * @return the value or null if the key is not in the index
     */
    K2 get (K1 key);
  }

  /**
   * Returns the {@link IndexSet index} with the given name, or <code>null</code> if the index does not exist.
   * 
   * @param name
   *          the index name
   * @return the index
   */
  public <K1 extends Serializable & Comparable<K1>, K2 extends Serializable & Comparable<K2>> IndexSet<K1, K2> getSortedSet (
      String name);

  /**
   * Returns the {@link IndexMap index} with the given name, or <code>null</code> if the index does not exist.
   * 
   * @param name
   *          the index name
   * @return the index
   */
  public <K1 extends Serializable, K2 extends Serializable> IndexMap<K1, K2> getMap (String name);
}
