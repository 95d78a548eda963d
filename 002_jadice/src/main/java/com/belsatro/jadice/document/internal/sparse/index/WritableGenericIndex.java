package com.belsatro.jadice.document.internal.sparse.index;

import java.io.Serializable;

/**
 * Interface for complex extensions to {@link GenericIndex}.
 */
public interface WritableGenericIndex extends GenericIndex {
  interface WritableIndexMap<K, V> extends IndexMap<K, V> {
    void put (K key, V value);
  }

  interface WritableIndexSet<K1, K2> extends IndexSet<K1, K2> {
    void put (K1 key, K2 value);
  }

  /**
   * Marks this GenericIndex as complete. This informs readers, that this index contains all indexed data.
   */
  void markComplete ();

  /**
   * Redeclares getMap with a writable return type, so the same name lookup gives writers put
   * access. It still returns null for an unknown name.
   */
  public <K extends Serializable, V extends Serializable> WritableIndexMap<K, V> getMap (String name);

  /**
   * Same as getMap: covariant redeclaration that exposes put on sorted sets.
   */
  public <K1 extends Serializable & Comparable<K1>, K2 extends Serializable & Comparable<K2>> WritableIndexSet<K1, K2> getSortedSet (
      String name);

  boolean isComplete ();
}
