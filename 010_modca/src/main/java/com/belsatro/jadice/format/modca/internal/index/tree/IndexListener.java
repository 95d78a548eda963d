/*
 * Callback contract with one method per index-building event; each method receives the Index
 * concerned, and most also receive the TaggedLogicalElementID, TaggedLogicalElementValue,
 * PageGoupLink or PageLink involved.
 */
package com.belsatro.jadice.format.modca.internal.index.tree;

public interface IndexListener {
  public void indexCreated (Index index);

  public void indexCompleted (Index index);

  public void taggedLogicalElementIDAdded (Index index, TaggedLogicalElementID tagID);

  public void taggedLogicalElementValueAdded (Index index, TaggedLogicalElementID tagID, TaggedLogicalElementValue tagValue);

  public void pageGroupLinkCreated (Index index, PageGoupLink pageGoupLink);

  public void pageLinkAdded (Index index, TaggedLogicalElementValue tagValue, PageLink pageLink);

  public void pageLinkUpdated (Index index, PageLink pageLink);
}
