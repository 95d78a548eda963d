/*
 * Shows metadata as a subtree. A MetadataProvider node gets one Metadata child, a Metadata node
 * gets its root MetadataNode, and each MetadataNode gets its child nodes plus a final Value leaf
 * holding its trimmed text when that text is not blank. hasChildren follows the same rules, so
 * expand handles match what getChildren delivers. Labels are a localized caption for Metadata, an
 * XML-like colored start tag for nodes and the plain text for Value leaves. Metadata fetched from
 * providers is cached per provider.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataNode;
import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.jadice.document.util.I18N;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import com.belsatro.util.mm.CacheManager;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * Presentation of metadata and metadata nodes inside an InfoTree.
 */
public class MetadataModule implements TreeContentProvider, TreeIconProvider,
    TreeLabelProvider {
  private static final Icon METDATA_ICON = IconManager.getInstance(
      MetadataModule.class,
      "/com/belsatro/jadice/swing/resources/jadice-viewer16")
      .getIcon("INFO_METADATA");

  private static final ResourceBundle bundle = I18N
      .getBundle(MetadataModule.class);

  /**
   * Wraps a node's trimmed text so it becomes its own tree element type that updateLabel can
   * recognize; toString returns the text unchanged.
   */
  private static class Value {
    final String value;

    public Value(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * @see TreeIconProvider#getIcon(javax.swing.tree.TreePath)
   */
  @Override
  public Icon getIcon(TreePath path) {
    // Only the Metadata element itself gets an icon; nodes and values get none.
    if (path.getLastPathComponent() instanceof Metadata) {
      return METDATA_ICON;
    }

    return null;
  }

  /**
   * @see TreeLabelProvider#updateLabel(javax.swing.tree.TreePath,
   *      javax.swing.text.StyledDocument)
   */
  @Override
  public void updateLabel(TreePath path, StyledDocument doc)
      throws BadLocationException {
    if (path.getLastPathComponent() instanceof Metadata) {
      // This German fallback is used only when the bundle lacks the metadata caption key.
      String meta = "Meta-Daten";

      doc.insertString(doc.getLength(),
          bundle.containsKey("infotree.module.metadata.metadata") ? bundle
              .getString("infotree.module.metadata.metadata") : meta, null);

    } else if (path.getLastPathComponent() instanceof MetadataNode) {
      formatMetadataNodeInfo(doc, (MetadataNode) path.getLastPathComponent());
    } else if (path.getLastPathComponent() instanceof Value) {
      formatNodeValue(doc, (Value) path.getLastPathComponent());
    }
  }

  /**
   * Called when presenting the text value of a metadata node.
   *
   * @param doc the document where to format into
   * @param node the value to represent
   * @throws BadLocationException
   */
  protected void formatNodeValue(StyledDocument doc, Value node)
      throws BadLocationException {
    doc.insertString(doc.getLength(), node.toString(), null);
  }

  /**
   * Colors for the tag name, the attribute names and the quoted attribute values; punctuation
   * keeps the inherited style.
   */
  private final static Color TAG_NAME_COLOR = new Color(26, 87, 87), ATTRIBUTE_NAME_COLOR = new Color(
      99, 0, 99), ATTRIBUTE_TEXT_COLOR = new Color(27, 0, 165);

  /**
   * Called when presenting some metadata node. May use the given
   * {@link StyledDocument} for colorful XML rendering or the like.
   *
   * @param doc the document where to format into
   * @param node the metadata node to represent
   * @throws BadLocationException
   */
  protected void formatMetadataNodeInfo(StyledDocument doc, MetadataNode node)
      throws BadLocationException {
    // Both attribute sets start as copies of the style at the end of the label, so new text
    // inherits it; nameA is recolored step by step, while the punctuation set stays unchanged.
    SimpleAttributeSet punctionationAttributes = new SimpleAttributeSet(doc
        .getCharacterElement(doc.getLength()).getAttributes());
    SimpleAttributeSet nameA = new SimpleAttributeSet(doc
        .getCharacterElement(doc.getLength()).getAttributes());

    doc.insertString(doc.getLength(), "<", punctionationAttributes);
    StyleConstants.setForeground(nameA, TAG_NAME_COLOR);
    doc.insertString(doc.getLength(), node.getName(), nameA);

    for (String attributeName : node.getAttributeNames()) {
      // The separating space is written in nameA's current color, which is the tag color before
      // the first attribute and the value color before later ones; e.g. node "a" with id=1 renders
      // as <a id="1">.
      doc.insertString(doc.getLength(), " ", nameA);
      StyleConstants.setForeground(nameA, ATTRIBUTE_NAME_COLOR);
      doc.insertString(doc.getLength(), attributeName, nameA);
      doc.insertString(doc.getLength(), "=", punctionationAttributes);
      StyleConstants.setForeground(nameA, ATTRIBUTE_TEXT_COLOR);
      // String concatenation wraps the value in double quotes, so a null attribute value shows as
      // "null".
      doc.insertString(doc.getLength(),
          "\"" + node.getAttribute(attributeName) + "\"", nameA);
    }
    doc.insertString(doc.getLength(), ">", punctionationAttributes);
  }

  /**
   * @see TreeContentProvider#hasChildren(javax.swing.tree.TreePath)
   */
  @Override
  public boolean hasChildren(TreePath path) {
    Object lastPathComponent = path.getLastPathComponent();

    // A null last component can never be expanded.
    if (lastPathComponent == null) {
      return false;
    }

    if (lastPathComponent instanceof MetadataProvider) {
      // A provider is expandable only when it actually yields metadata; this lookup also fills the
      // cache that getChildren uses.
      final Metadata metadata = getMetadata((MetadataProvider) lastPathComponent);
      return metadata != null;
    }
    // A node is expandable if it has child nodes or non-blank text, matching the Value leaf that
    // getChildren appends.
    return lastPathComponent instanceof Metadata
        || (lastPathComponent instanceof MetadataNode && (((MetadataNode) lastPathComponent)
            .getChildCount() > 0 || ((MetadataNode) lastPathComponent)
            .getTextOrCDATA().trim().length() > 0));
  }

  /**
   * Looks the metadata up under the provider and the Metadata class name; on a miss it asks the
   * provider and caches only non-null results (passing 1024 as given), so a provider without
   * metadata is asked again on every call.
   */
  private Metadata getMetadata(final MetadataProvider provider) {
    Metadata result = (Metadata) CacheManager.get().get(provider,
        Metadata.class.getCanonicalName());
    if (result == null) {
      result = provider.getMetadata();
      if (result != null) {
        CacheManager.get().put(provider, Metadata.class.getCanonicalName(),
            result, 1024);
      }
    }
    return result;
  }

  /**
   * @see TreeContentProvider#getChildren(javax.swing.tree.TreePath)
   */
  @Override
  public EventList<? extends Object> getChildren(final TreePath path) {
    if (path.getLastPathComponent() instanceof MetadataProvider) {
      final Metadata metadata = getMetadata((MetadataProvider) path
          .getLastPathComponent());
      if (null != metadata) {
        // Returns a single-element list holding the provider's metadata.
        return GlazedLists.eventListOf(new Metadata[]{metadata});
      }
    }

    // When the provider yielded null, these checks run on the same component and give null unless
    // it is also a Metadata or MetadataNode.
    if (path.getLastPathComponent() instanceof Metadata) {
      return GlazedLists.eventListOf(new MetadataNode[]{((Metadata) path
          .getLastPathComponent()).getRoot()});
    } else if (path.getLastPathComponent() instanceof MetadataNode) {
      // Child nodes come first and the optional text Value is appended last, e.g. a node with two
      // children and text " x " yields three entries, the last showing "x".
      BasicEventList<Object> result = new BasicEventList<>();
      MetadataNode node = (MetadataNode) path.getLastPathComponent();
      result.addAll(node.getChildren());

      String value = node.getTextOrCDATA().trim();
      if (value.length() > 0) {
        result.add(new Value(value));
      }

      return result;
    }
    return null;
  }
}
