/*
 * Holds one attribute value under a TLE ID, together with the pages it refers to. Links are keyed
 * by page offset in a TreeMap, so they come out in file order, and adding a link twice at one
 * offset keeps a single entry. Metadata and outline render the value with one child per page.
 */
package com.belsatro.jadice.format.modca.internal.index;

import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.outline.OldOutlineNode;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.format.modca.internal.index.tree.PageLink;
import com.belsatro.jadice.format.modca.internal.index.tree.TaggedLogicalElementValue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaggedLogicalElementValueImpl implements TaggedLogicalElementValue {

  private final String                   value;
  private final Map<Long, PageLinkImpl> pageLinks = new TreeMap<Long, PageLinkImpl>();

  public TaggedLogicalElementValueImpl(TLE_Element tleElement) {
    this.value = tleElement.getAttributeValue();
  }

  public void addPageLink(final PageLinkImpl pageLink) {
    // An equal offset replaces the entry. Because IndexImpl shares one link per offset, reapplying
    // the same page changes nothing.
    final Long key = pageLink.getOffset();
    pageLinks.put(key, pageLink);
  }

  public List<PageLink> getPageLinks() {
    return new CopyOnWriteArrayList<PageLink>(pageLinks.values());
  }

  public String getValue() {
    return this.value;
  }

  public static final String createKey(final TLE_Element tleElement) {
    // A null value yields the key "null", which is distinct from the "" that TLE_Element stores
    // for an empty parse.
    return tleElement.attributeValue + "";
  }

  public Metadata getMetadata() {
	  
	  final MutableMetadataNode root = MetadataBuilder.newDocument(true).setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP)
        .addRoot("TLE");

    root.addAttribute("value", this.value);

    for (final Long l : pageLinks.keySet()) {
      root.add(pageLinks.get(l).getMetadata());
    }

    return root.getDocument();
  }

  public OldOutlineNode getOutlineNode() {
    // A null or empty value gets a single-space label, and the page children follow in offset
    // order.
    final OldOutlineNode tleVNode = new OldOutlineNode((this.value == null || this.value.length() == 0) ? " " : this.value,
        new Instruction[0]);

    for (final Long l : pageLinks.keySet()) {
      final OldOutlineNode pageNode = pageLinks.get(l).getOutlineNode();
      tleVNode.getChildren().add(pageNode);
    }
    return tleVNode;
  }
}
