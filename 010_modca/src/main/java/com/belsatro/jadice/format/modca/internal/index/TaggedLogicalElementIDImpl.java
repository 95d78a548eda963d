/*
 * Groups all TLE values that share one attribute GID. Values sit in a TreeMap keyed by attribute
 * value, and addValue finds or creates them, so repeated TLEs with the same GID and value share
 * one value object and its page links. Metadata and outline nest the values beneath the ID in key
 * order.
 */
package com.belsatro.jadice.format.modca.internal.index;

import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.outline.OldOutlineNode;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.format.modca.internal.index.tree.TaggedLogicalElementID;
import com.belsatro.jadice.format.modca.internal.index.tree.TaggedLogicalElementValue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaggedLogicalElementIDImpl implements TaggedLogicalElementID {

  private final String                                        id;
  private final Map<String, TaggedLogicalElementValueImpl> tleValues = new TreeMap<String, TaggedLogicalElementValueImpl>();

  public TaggedLogicalElementIDImpl(TLE_Element tleElement) {
    this.id = tleElement.getAttributeGID();
  }

  /**
   * Two TLEs with GID "Account" and value "42" both return the same value object, so their page
   * links accumulate in one place.
   */
  public TaggedLogicalElementValueImpl addValue(final TLE_Element tleElement) {
    final String key = TaggedLogicalElementValueImpl.createKey(tleElement);
    TaggedLogicalElementValueImpl tleValue = tleValues.get(key);

    if (tleValue == null) {
      tleValue = new TaggedLogicalElementValueImpl(tleElement);
      tleValues.put(key, tleValue);
    }

    return tleValue;
  }

  public List<TaggedLogicalElementValue> getValues() {
    // Returns a copy in value-key order.
    return new CopyOnWriteArrayList<TaggedLogicalElementValue>(tleValues.values());
  }

  public String getID() {
    return this.id;
  }

  public static final String createKey(final TLE_Element tleElement) {
    // Concatenation turns a null GID into the key "null", so all TLEs without a GID share one
    // entry.
    return tleElement.attributeGID + "";
  }

  public Metadata getMetadata() {
	  
	  final MutableMetadataNode root = MetadataBuilder.newDocument(true).setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP)
        .addRoot("TLE");

    root.addAttribute("id", this.id);

    for (final String tleV : tleValues.keySet()) {
      root.add(tleValues.get(tleV).getMetadata());
    }

    return root.getDocument();
  }

  public OldOutlineNode getOutlineNode() {
    // Labelled with the GID, which is null if the first TLE had no GID triplet.
    final OldOutlineNode tleNode = new OldOutlineNode(this.id, new Instruction[0]);

    for (final String tleV : tleValues.keySet()) {
      final OldOutlineNode tleVNode = tleValues.get(tleV).getOutlineNode();
      tleNode.getChildren().add(tleVNode);
    }

    return tleNode;
  }
}
