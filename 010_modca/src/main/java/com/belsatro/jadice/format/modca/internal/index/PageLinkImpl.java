/*
 * One page found through the index, identified by its byte offset. Name, group and offset are
 * fixed at construction, while source ID and page index stay unset until IndexImpl.updatePage
 * fills them. The page is rendered as a "Page" metadata node and as an outline node whose
 * instruction opens the page by its source ID.
 */
package com.belsatro.jadice.format.modca.internal.index;

import com.belsatro.jadice.document.SourceID;
import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.PageByStreamIDInstruction;
import com.belsatro.jadice.document.internal.outline.OldOutlineNode;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.format.modca.internal.index.tree.PageLink;

public class PageLinkImpl implements PageLink {

  private final String pageName;
  private final String pageGroupName;
  private final long   offset;
  /**
   * Stays 0 until setPageIndex is called.
   */
  private       int    pageIndex;
  /**
   * Package-visible and null until setSourceID is called.
   */
  SourceID sourceID;

  public PageLinkImpl(String pageName, String pageGroup, long offset) {
    this.pageName = pageName;
    this.pageGroupName = pageGroup;
    this.offset = offset;
  }

  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  public void setSourceID(SourceID sourceID) {
    this.sourceID = sourceID;
  }

  public String getPageName() {
    return pageName;
  }

  public long getOffset() {
    return offset;
  }

  public int getPageIndex() {
    return pageIndex;
  }

  public String getPageGroupName() {
    return pageGroupName;
  }

  public Metadata getMetadata() {
    final MutableMetadataNode me = MetadataBuilder.newDocument(true).setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP)
        .addRoot("Page");
    me.addAttribute("pageOffset", offset);

    // Index 0 is left out: it is both the unset default and a real first page.
    if (pageIndex > 0) {
      me.addAttribute("pageIndex", pageIndex);
    }

    if (pageGroupName != null) {
      me.addAttribute("pageGroupName", pageGroupName);
    }

    me.addAttribute("name", pageName);

    return me.getDocument();
  }

  public OldOutlineNode getOutlineNode() {
    // The instruction takes sourceID as it is, which is null if updatePage never matched this
    // offset.
    final PageByStreamIDInstruction ins = new PageByStreamIDInstruction(sourceID);
    return new  OldOutlineNode(pageName, new Instruction[]{ins});
  }
}
