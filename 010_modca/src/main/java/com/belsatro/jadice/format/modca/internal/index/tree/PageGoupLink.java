/*
 * Contract naming a page group, with its offset and the PageLink entries it lists.
 */
package com.belsatro.jadice.format.modca.internal.index.tree;

import java.util.List;

public interface PageGoupLink {
  public String getPageGroupName ();

  public long getOffset ();

  public List<PageLink> getPageLinks ();
}
