/*
 * Collects the pages of one page group by reading structured fields from its start offset until
 * the group's end field. The scan runs in the constructor, and each link comes from
 * IndexImpl.createPageLink, so pages shared with other TLE values are the same objects.
 */
package com.belsatro.jadice.format.modca.internal.index;

import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.index.tree.PageGoupLink;
import com.belsatro.jadice.format.modca.internal.index.tree.PageLink;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageGroupLinkImpl implements PageGoupLink {

  private final SubfileSeekableInputStream          is;
  private final String                            pageGroupName;
  private final long                              offset;
  private final List<com.belsatro.jadice.format.modca.internal.index.tree.PageLink> pageLinks = new ArrayList<com.belsatro.jadice.format.modca.internal.index.tree.PageLink>();

  public PageGroupLinkImpl(final IndexImpl index, final String name, final long offset,
      final SubfileSeekableInputStream is) {
    this.pageGroupName = name;
    this.offset = offset;
    this.is = is;

    init(index);
  }

  public String getPageGroupName() {
    return pageGroupName;
  }

  public List<com.belsatro.jadice.format.modca.internal.index.tree.PageLink> getPageLinks() {
    return pageLinks;
  }

  public long getOffset() {
    return offset;
  }

  /**
   * Records the position before each struct load, so every link carries the offset where its BPG
   * begins. After a BPG it loads the children to step past the page content, and an ENG ends the
   * loop. Hitting end of file keeps the links found so far. Any other IOException becomes a
   * RuntimeException.
   */
  private void init(final IndexImpl index) {
    try {
      // The offset is used as an absolute position.
      is.seek(offset);

      for (;;) {
        final long pos = is.getStreamPosition();
        final ModcaStruct struct = ModcaStruct.loadStruct(null, is);

        if (struct.getCode() == MODCAConstants.BPG) { // begin of a page
          final PageLinkImpl pageLink = index.createPageLink(struct.getName(), pageGroupName, pos);
          pageLinks.add(pageLink);

          // skip struct content
          struct.loadChildren(is);
        } else if (struct.getCode() == MODCAConstants.ENG) { // end of the page group
          break;
        }
      }

    } catch (final EOFException e) {
      // ignore
    } catch (final IOException e) {
      e.printStackTrace();
      throw new RuntimeException("Index error");
    }
  }

}
