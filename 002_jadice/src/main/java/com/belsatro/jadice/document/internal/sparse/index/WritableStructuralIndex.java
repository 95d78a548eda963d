package com.belsatro.jadice.document.internal.sparse.index;

/**
 * Write side of StructuralIndex. Writers call indexComplete once all data is indexed.
 */
public interface WritableStructuralIndex extends StructuralIndex {
  /**
   * Marks this StructuralIndex as complete. This informs readers, that this index contains all indexed data.
   */
  void indexComplete ();

  @Override
  boolean isComplete ();
}
