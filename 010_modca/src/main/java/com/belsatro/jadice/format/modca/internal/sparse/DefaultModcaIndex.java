/*
 * Gives read access to a MO:DCA structural index held in a GenericIndex under four named
 * collections: metadata, pages keyed by page index, containers keyed by container ID, and a sorted
 * containment set keyed by parent. getChildren joins a parent's links back to those records.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

import com.belsatro.jadice.document.internal.sparse.index.GenericIndex;
import com.belsatro.jadice.document.internal.sparse.index.GenericIndex.IndexMap;
import com.belsatro.jadice.document.internal.sparse.index.GenericIndex.IndexSet;

import java.io.Serializable;
import java.util.Iterator;

public class DefaultModcaIndex implements ModcaIndex {

  /**
   * The writable index stores this under "VERSION", and isComplete rejects any stored index whose
   * version differs.
   */
  protected final static int VERSION = 1;

  private final GenericIndex index;
  private final IndexMap<String, Serializable> metaMap;
  private final IndexMap<Integer, PageInfo> pagesMap;
  private final IndexMap<Integer, ContainerInfo> containerMap;
  private final IndexSet<Integer, ContainmentInfo> containmentMap;

  public DefaultModcaIndex(final GenericIndex index) {
    super();
    this.index = index;

    metaMap = index.getMap("meta");
    pagesMap = index.getMap("pages");
    containerMap = index.getMap("containers");
    containmentMap = index.getSortedSet("containment");
  }

  @Override
  public PageInfo getPageInfo(int pageIndex) {
    return pagesMap.get(pageIndex);
  }

  @Override
  public ContainerInfo getContainerInfo(int pageIndex) {
    return containerMap.get(pageIndex);
  }

  public Iterable<ElementInfo> getChildren(final int parent) {
    // The containment iterator is created here only once, and every iterator() call wraps that
    // same iterator, so the returned Iterable can be walked only once.
    final Iterator<ContainmentInfo> containmentIterator = containmentMap.getAll(parent).iterator();
    return new Iterable<ElementInfo>() {
      @Override
      public Iterator<ElementInfo> iterator() {
        return new Iterator<ElementInfo>() {

          @Override
          public boolean hasNext() {
            return containmentIterator.hasNext();
          }

          @Override
          public ElementInfo next() {
            ContainmentInfo ci = containmentIterator.next();
            // Page children carry a page index as their ID and resolve in the pages map. Any other
            // child type resolves as a container ID.
            if (ci.isPage()) {
              return pagesMap.get(ci.getChildID());
            } else {
              return containerMap.get(ci.getChildID());
            }
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };

  }

  @Override
  public Number getPageCount() {
    return (Number) metaMap.get("PC");
  }

  /**
   * True only when the page count and the version are both stored as Numbers and the version
   * equals VERSION.
   */
  public boolean isComplete() {
    return metaMap.get("PC") != null && metaMap.get("PC") instanceof Number && metaMap.get("VERSION") != null
        && metaMap.get("VERSION") instanceof Number && ((Number) metaMap.get("VERSION")).intValue() == VERSION;
  }

  @Override
  public Iterable<ContainmentInfo> getContainmentInfo(int containerID) {
    return containmentMap.getAll(containerID);
  }

}
