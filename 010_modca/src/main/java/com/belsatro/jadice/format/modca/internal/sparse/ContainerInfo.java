/*
 * Records a container found while indexing: its structured-field code, its start offset, the
 * stream position just past its end field, and its parent container's ID.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

public class ContainerInfo extends ElementInfo {

  private final int code;
  private final long endOffset;

  public ContainerInfo(int code, long offset, long endOffset, int parentContainerID) {
    super(offset);
    this.code = code;
    this.endOffset = endOffset;
    setParentContainerID(parentContainerID);
  }

  public int getCode() {
    return code;
  }

  public long getEndOffset() {
    return endOffset;
  }

  private static final long serialVersionUID = 1L;
}
