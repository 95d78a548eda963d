/*
 * Builds an index of tagged logical elements (TLEs) from MO:DCA structured fields. The parser
 * registers the enclosing page group (setBNG), page (setBPG) and IEL entries, and then passes each
 * TLE to applyTLE, which attaches page links to the matching TLE value. Page links are shared per
 * byte offset, so a later updatePage call fills in the source ID and page index for every TLE
 * value pointing at that page. getMetadata and updateOutline then render the TLE tree. Context set
 * with setBNG, setBPG or addIEL only affects TLEs applied afterwards, until the matching clear
 * call.
 */
package com.belsatro.jadice.format.modca.internal.index;

import com.belsatro.jadice.document.SourceID;
import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.outline.OldOutline;
import com.belsatro.jadice.document.internal.outline.OldOutlineNode;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.format.modca.internal.index.tree.Index;
import com.belsatro.jadice.format.modca.internal.index.tree.PageLink;
import com.belsatro.jadice.format.modca.internal.index.tree.TaggedLogicalElementID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IndexImpl implements Index {

  /**
   * TLE IDs keyed by TaggedLogicalElementIDImpl.createKey (the attribute GID); the TreeMap makes
   * metadata, outline and getTaggedLogicalElementIDs follow key order.
   */
  private final Map<String, TaggedLogicalElementIDImpl> tleIDs    = new TreeMap<String, TaggedLogicalElementIDImpl>();
  /**
   * One PageLinkImpl per page byte offset, filled by createPageLink; updatePage looks pages up
   * here, so every TLE value holding the link sees the update.
   */
  private final Map<Long, PageLinkImpl>                 pageLinks = new HashMap<Long, PageLinkImpl>();
  /**
   * IEL entries in the order added; adjacent TLEs use only the last one, mapped TLEs scan all of
   * them, and clearIELs empties the list.
   */
  private final List<IEL_Element>                       ielElements = new ArrayList<IEL_Element>();

  /**
   * Snapshot of the current BNG or BPG: its names and the offset later used to create links or
   * rescan the group.
   */
  private class IndexElement {
    private final String pageName;
    private final String pageGroupName;
    private final long offset;

    private IndexElement(String pageName, String pageGroupName, long offset) {
      this.pageName = pageName;
      this.pageGroupName = pageGroupName;
      this.offset = offset;
    }

    public long getOffset() {
      return this.offset;
    }

    public String getPageName() {
      return this.pageName;
    }

    public String getPageGroupName() {
      return this.pageGroupName;
    }

  }

  /**
   * Start of the subfile stream handed to every PageGroupLinkImpl scan; also returned by
   * getOffset.
   */
  private final long offsetToBDT;
  /**
   * Current page group and page context; null means none is open and the matching applyBNG or
   * applyBPG adds nothing.
   */
  private IndexElement currentBNG;
  private IndexElement currentBPG;

  /**
   * <code>true</code> if this index was initialized from the <em>BDI</em>
   * structured field, otherwise <code>false</code>
   */
  private boolean initializedFromBDI = false;

  public IndexImpl(long offsetToBDT) {
    this.offsetToBDT = offsetToBDT;
  }

  /**
   * Finds or creates the ID for the TLE's GID and the value beneath it, then adds links by case:
   * no begin names means the TLE is adjacent and takes links from the last IEL, the current group
   * and the current page; otherwise every IEL with an equal group name, or else an equal page
   * name, is applied. If both names are set, only the group name is compared.
   */
  public void applyTLE(final TLE_Element tle_Element, final SeekableInputStream is) {
    final String key = TaggedLogicalElementIDImpl.createKey(tle_Element);
    TaggedLogicalElementIDImpl tledId = tleIDs.get(key);

    if (tledId == null) {
      tledId = new TaggedLogicalElementIDImpl(tle_Element);
      tleIDs.put(key, tledId);
    }

    TaggedLogicalElementValueImpl tleValue = tledId.addValue(tle_Element);

    if (null == tle_Element.beginPageName && null == tle_Element.beginPageGroupName) {
      // adjacent TLE, the last IEL applied
      if (!ielElements.isEmpty()) {
        // Only the most recent IEL is used; earlier entries in the list stay untouched.
        applyIEL(ielElements.get(ielElements.size() - 1), tleValue, is);
      }

      // adjacent TLE, the last BNG element applied
      applyBNG(tleValue, is);

      // adjacent TLE, the last BPG element applied
      applyBPG(tleValue);

    } else if (tle_Element.beginPageGroupName != null) {
      // mapping TLE element directly to page groups
      Iterator<IEL_Element> iElements = ielElements.iterator();

      while (iElements.hasNext()) {
        IEL_Element iel = iElements.next();

        if (tle_Element.beginPageGroupName.equals(iel.getBeginPageGroupName())) {
          applyIEL(iel, tleValue, is);
        }
      }
    } else if (tle_Element.beginPageName != null) {
      // mapping TLE element directly to pages
      Iterator<IEL_Element> iElements = ielElements.iterator();

      while (iElements.hasNext()) {
        IEL_Element iel = iElements.next();

        if (tle_Element.beginPageName.equals(iel.getBeginPageName())) {
          applyIEL(iel, tleValue, is);
        }
      }
    }
  }

  /**
   * A group name makes PageGroupLinkImpl scan that group from the IEL offset and adds a link for
   * each page found; a page name alone adds one link, with a null group because this branch only
   * runs when the group name is null. An IEL with neither name throws IllegalArgumentException.
   */
  private void applyIEL(IEL_Element iel, TaggedLogicalElementValueImpl tleValue, SeekableInputStream is) {
    if (iel.beginPageGroupName != null) {
      PageGroupLinkImpl pgl = new PageGroupLinkImpl(this, iel.beginPageGroupName, iel.objectByteOffset,
                                                    new SubfileSeekableInputStream(is, offsetToBDT, Integer.MAX_VALUE));

      List<com.belsatro.jadice.format.modca.internal.index.tree.PageLink> pageLinks = pgl.getPageLinks();

      Iterator<com.belsatro.jadice.format.modca.internal.index.tree.PageLink> it = pageLinks.iterator();

      while (it.hasNext()) {
        tleValue.addPageLink((PageLinkImpl) it.next());
      }
    } else if (iel.beginPageName != null) {
      tleValue.addPageLink(createPageLink(iel.beginPageName, iel.beginPageGroupName, iel.objectByteOffset));
    } else {
      throw new IllegalArgumentException("Unknown IEL element");
    }
  }

  /**
   * Package-visible so PageGroupLinkImpl can share links. An existing link at the same offset is
   * returned and the names passed in are ignored: a first call with offset 4096 and name "P1"
   * creates the link, and a later call with 4096 and "P2" returns that same "P1" link.
   */
  PageLinkImpl createPageLink(final String pageName, final String pageGroupName, final long offset) {
    PageLinkImpl pageLink = pageLinks.get(offset);

    if (pageLink == null) {
      pageLink = new PageLinkImpl(pageName, pageGroupName, offset);
      storePageLink(pageLink);
    }

    return pageLink;
  }

  private void storePageLink(PageLinkImpl pageLink) {
    pageLinks.put(new Long(pageLink.getOffset()), pageLink);
  }

  /**
   * The group is rescanned from its recorded offset each time an adjacent TLE arrives, and every
   * page found is added; with no current group nothing happens.
   */
  private void applyBNG(TaggedLogicalElementValueImpl tleValue, SeekableInputStream is) {
    if (currentBNG == null) {
      return;
    }

    PageGroupLinkImpl pgl = new PageGroupLinkImpl(this, currentBNG.getPageGroupName(), currentBNG.getOffset(),
                                                  new SubfileSeekableInputStream(is, offsetToBDT, Integer.MAX_VALUE));

    List<com.belsatro.jadice.format.modca.internal.index.tree.PageLink> pageLinks = pgl.getPageLinks();

    Iterator<com.belsatro.jadice.format.modca.internal.index.tree.PageLink> it = pageLinks.iterator();

    while (it.hasNext()) {
      tleValue.addPageLink((PageLinkImpl) it.next());
    }
  }

  /**
   * Adds the single link for the current page, reusing any link already stored at its offset.
   */
  private void applyBPG(TaggedLogicalElementValueImpl tleValue) {
    if (currentBPG == null) {
      return;
    }

    tleValue.addPageLink(createPageLink(currentBPG.getPageName(), currentBPG.getPageGroupName(),
                                        currentBPG.getOffset()));
  }

  public void setBPG(final String bpgName, final String ngName, final long offset) {
    currentBPG = new IndexElement(bpgName, ngName, offset);
  }

  public void clearBPG() {
    this.currentBPG = null;
  }

  public void setBNG(final String bngName, final long offset) {
    // A group context has no page name, so the page name slot is null.
    currentBNG = new IndexElement(null, bngName, offset);
  }

  public void clearBNG() {
    this.currentBNG = null;
  }

  public void addIEL(final IEL_Element iel) {
    ielElements.add(iel);
  }

  /**
   * Returns the tagged logical element IDs
   * @return the list of tagged logical element IDs
   */
  public List<TaggedLogicalElementID> getTaggedLogicalElementIDs() {
    // Returns a copy, so callers iterating it are unaffected by later applyTLE calls.
    return new CopyOnWriteArrayList<TaggedLogicalElementID>(tleIDs.values());
  }

  public Metadata getMetadata() {
    // One child per TLE ID under an "Index" root, in key order.
    final MutableMetadataNode root = MetadataBuilder.newDocument(true).setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP)
        .addRoot("Index");

    for (final String tle : tleIDs.keySet()) {
      root.add(tleIDs.get(tle).getMetadata());
    }

    return root.getDocument();
  }

  /**
   * Adds an "Index" node under the outline root, with one child per TLE ID; nothing is added when
   * no TLE was applied.
   */
  public void updateOutline(final OldOutline outline) {
    // at least one valid TLE present
    if (tleIDs.size() == 0) {
      return;
    }

    final OldOutlineNode indexNode = new OldOutlineNode("Index", new Instruction[0]);
    outline.getRoot().getChildren().add(indexNode);

    for (final String tle : tleIDs.keySet()) {
      final OldOutlineNode tleNode = tleIDs.get(tle).getOutlineNode();
      indexNode.getChildren().add(tleNode);
    }
  }

  public void clearIELs() {
    ielElements.clear();
  }

  /**
   * Offsets with no stored link are ignored. For a link stored at 4096, a call with offset 4096
   * and page index 3 sets both fields on that one object, so every TLE value holding it shows page
   * 3.
   */
  public void updatePage(SourceID sourceID, long offset, int pageIndex) {
    PageLinkImpl pageLink = pageLinks.get(new Long(offset));

    if (pageLink == null) {
      return;
    }

    pageLink.setSourceID(sourceID);
    pageLink.setPageIndex(pageIndex);
  }

  /**
   * This is the BDT offset given to the constructor, not a page offset.
   */
  @Override
  public long getOffset() {
    return offsetToBDT;
  }

  /**
   * Answer whether or not this index was initialized from the <em>BDI</em> structured field.
   * 
   * @return <code>true</code> if this index was initialized from the <em>BDI</em> structured
   * field, otherwise <code>false</code>
   */
  public boolean isInitializedFromBDI() {
    return this.initializedFromBDI;
  }

  /**
   * Specifies, whether or not this index was initialized from the <em>BDI</em> structured field.
   * 
   * @param initializedFromBDI
   */
  public void setInitializedFromBDI(boolean initializedFromBDI) {
    this.initializedFromBDI = initializedFromBDI;
  }

}
