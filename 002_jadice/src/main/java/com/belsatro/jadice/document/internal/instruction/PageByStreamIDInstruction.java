/*
 * Instruction naming a target page by the source ID of a page segment it contains, marked as the
 * XML root element go-to-page-by-stream-id for JAXB.
 */
package com.belsatro.jadice.document.internal.instruction;

import com.belsatro.jadice.document.SourceID;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "go-to-page-by-stream-id")
public class PageByStreamIDInstruction implements Instruction {
  private SourceID sourceID;

  /**
   * JAXB needs a no-argument constructor; sourceID stays null until setSourceID is called.
   */
  @Deprecated
  public PageByStreamIDInstruction() {}

  public PageByStreamIDInstruction(final SourceID sourceID) {
    setSourceID(sourceID);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Go to page containing page segment source ID ").append(sourceID);
    return builder.toString();
  }

  public void setSourceID(final SourceID sourceID) {
    this.sourceID = sourceID;
  }

  public SourceID getSourceID() {
    return sourceID;
  }
}
