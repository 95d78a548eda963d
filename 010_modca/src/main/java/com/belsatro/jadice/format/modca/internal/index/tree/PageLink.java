/*
 * Contract for one page reference: page group name, page name, page index, offset and attached
 * Metadata.
 */
package com.belsatro.jadice.format.modca.internal.index.tree;

import com.belsatro.jadice.document.metadata.Metadata;

public interface PageLink {
  public String getPageGroupName ();

  public String getPageName ();

  public int getPageIndex ();

  public long getOffset ();

  public Metadata getMetadata ();
}
