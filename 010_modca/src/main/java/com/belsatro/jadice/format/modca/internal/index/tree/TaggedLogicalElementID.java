/*
 * Contract for an ID string with its Metadata and the TaggedLogicalElementValue entries grouped
 * under it.
 */
package com.belsatro.jadice.format.modca.internal.index.tree;

import com.belsatro.jadice.document.metadata.Metadata;

import java.util.List;

public interface TaggedLogicalElementID {
  public String getID ();

  public Metadata getMetadata ();

  public List<TaggedLogicalElementValue> getValues ();
}
