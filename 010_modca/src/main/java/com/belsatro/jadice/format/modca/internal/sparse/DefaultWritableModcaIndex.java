/*
 * Writes the MO:DCA structural index into a WritableGenericIndex, through writable views of the
 * same four named collections that the read side opens. Completeness comes from the underlying
 * index's own flag, which indexComplete sets, rather than from the metadata check.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

import com.belsatro.jadice.document.internal.sparse.index.WritableGenericIndex;
import com.belsatro.jadice.document.internal.sparse.index.WritableGenericIndex.WritableIndexMap;
import com.belsatro.jadice.document.internal.sparse.index.WritableGenericIndex.WritableIndexSet;

import java.io.Serializable;

public class DefaultWritableModcaIndex extends DefaultModcaIndex implements WritableModcaIndex {

  private final WritableGenericIndex writableIndex;
  private final WritableIndexMap<String, Serializable> metaMap;
  private final WritableIndexMap<Integer, PageInfo> pagesMap;
  private final WritableIndexMap<Integer, ContainerInfo> containerMap;
  private final WritableIndexSet<Integer, ContainmentInfo> containmentSet;

  public DefaultWritableModcaIndex(WritableGenericIndex index) {
    super(index);
    this.writableIndex = index;
    metaMap = index.getMap("meta");
    pagesMap = index.getMap("pages");
    containerMap = index.getMap("containers");
    containmentSet = index.getSortedSet("containment");
    // The format version is stored at construction, before anything else is written, so the read
    // side can later match it.
    metaMap.put("VERSION", VERSION);
  }

  @Override
  public void addPage(final PageInfo pageInfo, final int pageIndex) {
    pagesMap.put(pageIndex, pageInfo);
  }

  @Override
  public void addContainer(ContainerInfo containerInfo, int containerID) {
    containerMap.put(containerID, containerInfo);
  }

  @Override
  public void setPageCount(final int numPages) {
    metaMap.put("PC", numPages);
  }

  @Override
  public void indexComplete() {
    writableIndex.markComplete();
  }

  @Override
  public boolean isComplete() {
    return writableIndex.isComplete();
  }

  @Override
  public void addContainment(int parentID, int sequenceNumber, int childID, int childType) {
    // Each link is added to its parent's sorted set. ContainmentInfo compares by sequence number,
    // and that gives the child order.
    containmentSet.put(parentID, new ContainmentInfo(sequenceNumber, childID, childType));
  }

}
