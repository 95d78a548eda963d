/*
 * Holds the position data shared by indexed pages and containers: the byte offset where the
 * element starts, the size of the no-operation run in front of it, and the container ID of its
 * parent.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

import java.io.Serializable;

public abstract class ElementInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  protected final long startOffset;
  private int preambleZone;
  /**
   * Stays -1 until set. The reader's root context has ID 0.
   */
  private int parentContainerID = -1;

  public ElementInfo(long offset) {
    super();
    this.startOffset = offset;
  }

  public long getStartOffset() {
    return startOffset;
  }

  public int getPreambleZone() {
    return preambleZone;
  }

  public void setPreambleZone(int preambleZone) {
    this.preambleZone = preambleZone;
  }

  public int getParentContainerID() {
    return parentContainerID;
  }

  public void setParentContainerID(int parentContainerID) {
    this.parentContainerID = parentContainerID;
  }

}
