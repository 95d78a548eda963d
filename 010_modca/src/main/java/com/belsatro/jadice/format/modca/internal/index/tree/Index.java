/*
 * Read-only contract for an index entry: a long offset, its Metadata and the list of
 * TaggedLogicalElementID objects it carries.
 */
package com.belsatro.jadice.format.modca.internal.index.tree;

import com.belsatro.jadice.document.metadata.Metadata;

import java.util.List;

public interface Index {
  public long getOffset ();

  public Metadata getMetadata ();

  public List<TaggedLogicalElementID> getTaggedLogicalElementIDs ();
}
