/*
 * Read-side queries over an indexed MO:DCA stream: page and container records, a container's
 * containment links, and the stored page count.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

import com.belsatro.jadice.document.internal.sparse.index.StructuralIndex;

public interface ModcaIndex extends StructuralIndex {

  public PageInfo getPageInfo(int pageIndex);

  public Iterable<ContainmentInfo> getContainmentInfo(int containerID);

  public ContainerInfo getContainerInfo(int pageIndex);

  public Number getPageCount();
}
