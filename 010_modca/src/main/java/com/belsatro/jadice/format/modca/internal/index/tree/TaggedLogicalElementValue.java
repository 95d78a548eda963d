/*
 * Contract for one value string with its Metadata and the PageLink entries it refers to.
 */
package com.belsatro.jadice.format.modca.internal.index.tree;

import com.belsatro.jadice.document.metadata.Metadata;

import java.util.List;

public interface TaggedLogicalElementValue {
  public String getValue ();

  public Metadata getMetadata ();

  public List<PageLink> getPageLinks ();
}
