/*
 * Write side of the MO:DCA index: records pages, containers, containment links and the final page
 * count, alongside the read-side queries.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

import com.belsatro.jadice.document.internal.sparse.index.WritableStructuralIndex;

public interface WritableModcaIndex extends WritableStructuralIndex, ModcaIndex {

  public void addPage(PageInfo pageInfo, int pageIndex);

  public void addContainer(ContainerInfo containerInfo, int containerID);

  public void setPageCount(int numPages);

  public void addContainment(int parent, int sequenceNumber, int childID, int childType);
}
