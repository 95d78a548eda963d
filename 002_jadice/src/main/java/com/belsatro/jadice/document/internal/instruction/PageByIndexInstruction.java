package com.belsatro.jadice.document.internal.instruction;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root element: go to the page of the given index.
 */
@XmlRootElement(name = "go-to-page-by-index")
public class PageByIndexInstruction implements Instruction {
  private int pageIndex;

  /**
   * pageIndex stays 0 until setPageIndex is called.
   */
  @Deprecated
  public PageByIndexInstruction() {}

  public PageByIndexInstruction(final int pageIndex) {
    setPageIndex(pageIndex);
  }

  @Override
  public String toString() {
    return "Go to page " + pageIndex;
  }

  public void setPageIndex(final int pageIndex) {
    this.pageIndex = pageIndex;
  }

  public int getPageIndex() {
    return pageIndex;
  }
}
