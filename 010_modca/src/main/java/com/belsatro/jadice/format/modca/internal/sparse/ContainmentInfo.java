/*
 * Describes one parent-to-child link in the containment index: the child's position among its
 * siblings, its ID and the low byte of its structured-field code. Links are ordered by sequence
 * number.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

import java.io.Serializable;

public class ContainmentInfo implements Serializable, Comparable<ContainmentInfo> {
  private static final long serialVersionUID = 1L;
  private int sequenceNumber;
  private int childID;
  private byte childType;

  public ContainmentInfo(int sequenceNumber, int childID, int childType) {
    super();
    this.sequenceNumber = sequenceNumber;
    this.childID = childID;
    // Only the low eight bits of childType are kept. The is-checks below mask with 0xFF, so the
    // signed byte compares as a value from 0 to 255.
    setChildType((byte) (childType & 0xFF));
  }



  public int getChildID() {
    return childID;
  }

  public void setChildID(int childID) {
    this.childID = childID;
  }



  @Override
  public int compareTo(ContainmentInfo o) {
    return sequenceNumber - o.sequenceNumber;
  }



  public int getSequenceNumber() {
    return sequenceNumber;
  }



  public void setSequenceNumber(int sequenceNumber) {
    this.sequenceNumber = sequenceNumber;
  }



  public byte getChildType() {
    return childType;
  }



  public void setChildType(byte childType) {
    this.childType = childType;
  }



  public boolean isPage() {
    return (childType & 0xFF) == 0xAF;
  }

  public boolean isNamedGroup() {
    return (childType & 0xFF) == 0xAD;
  }

  public boolean isDocument() {
    return (childType & 0xFF) == 0xA8;
  }

}
