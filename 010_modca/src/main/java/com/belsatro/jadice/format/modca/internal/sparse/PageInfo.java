/*
 * Holds where one page starts, the offsets of its enclosing document, named page group, resource
 * group and medium map invocation, and the page's position after that invocation.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

import java.io.Serializable;

public class PageInfo extends ElementInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Each offset stays -1 when no such enclosing structure was seen. The content provider builds a
   * specifier only for offsets of 0 or more.
   */
  private long documentOffset = -1;
  private long pageGroupOffset = -1;
  private long resourceGroupOffset = -1;
  private long mediaMapOffset = -1;
  /**
   * Counts pages since the last medium map invocation, starting at 0. A value of -1 means none
   * applies.
   */
  private int immPageIndex = -1;

  public PageInfo(long offset) {
    super(offset);
  }

  public long getDocumentOffset() {
    return documentOffset;
  }

  public void setDocumentOffset(long documentOffset) {
    this.documentOffset = documentOffset;
  }

  public long getResourceGroupOffset() {
    return resourceGroupOffset;
  }

  public void setResourceGroupOffset(long resourceGroupOffset) {
    this.resourceGroupOffset = resourceGroupOffset;
  }

  public long getMediaMapOffset() {
    return mediaMapOffset;
  }

  public void setMediaMapOffset(long mediaMapOffset) {
    this.mediaMapOffset = mediaMapOffset;
  }

  public long getPageGroupOffset() {
    return pageGroupOffset;
  }

  public void setPageGroupOffset(long pageGroupOffset) {
    this.pageGroupOffset = pageGroupOffset;
  }

  public int getImmPageIndex() {
    return immPageIndex;
  }

  public void setImmPageIndex(int immPageIndex) {
    this.immPageIndex = immPageIndex;
  }

}
