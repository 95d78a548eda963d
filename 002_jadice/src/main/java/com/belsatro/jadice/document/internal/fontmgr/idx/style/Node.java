package com.belsatro.jadice.document.internal.fontmgr.idx.style;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;
import com.belsatro.jadice.document.internal.model.font.FontStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Tree node for lookup of font properties. A node without child nodes represents a terminating node. These leaf nodes hold the index
 * data. The other nodes represent branching points referring to a {@link FontIndex.Style} ({@link FontIndex.Style#SERIF SERIF},
 * {@link FontIndex.Style#BOLD BOLD}, etc.).
 * 
 * @param <D> The class of the data entries of leaf nodes.
 * 
 */
public class Node<D> {

  /** Branching point indicating the availability of some style characteristic. */
  private final Node<D>  trueNode;
  /** Branching point indicating the absence of some style characteristic. */
  private final Node<D>  falseNode;
  /** Flag indicating if this is a terminating node. */
  private final boolean  leaf;
  /** Type or style of this node. */
  private final FontIndex.Style style;
  /** Attached data; should be entries (or their indices). */
  private List<D>        data;

  /**
   * Creates a new node based on nodes created by the passed nodes builder. If the passed node builder is null, the new node will represent
   * a leaf node.
   * 
   * @param nodeBuilder
   *          {@link INodeBuilder} instance to use for creating new nodes.
   * @param style
   *          type or style of this node.
   */
  public Node(final INodeBuilder<D> nodeBuilder, final FontIndex.Style style) {
    if (style == null) {
      throw new IllegalArgumentException("style must not be null");
    }

    this.style = style;

    // Both children come from the same builder, which in turn builds their children, so the whole
    // subtree below is created eagerly here. Three styles give 1 + 2 + 4 branching nodes plus 8
    // leaves, 15 nodes in all.
    this.trueNode = nodeBuilder != null ? nodeBuilder.createNode() : null;
    this.falseNode = nodeBuilder != null ? nodeBuilder.createNode() : null;

    // Leaf status rests on trueNode alone, since both children are either created together or both
    // null.
    this.leaf = (trueNode == null);
  }

  /**
   * Traverses down to a terminating leaf node of the tree and returns it. The concrete path is determined by a {@link FontStyle} instance.
   * 
   * @param fontStyle
   *          a description of some {@link IFont} instance.
   * 
   * @return the leaf node providing data sets appropriate for this font style.
   */
  public final Node<D> find(final FontStyle fontStyle) {
    // A leaf ends the descent whatever fontStyle says.
    if (leaf) {
      return this;
    }

    // Each level tests one style, so n levels select one of 2^n leaves. With SERIF, ITALIC and
    // BOLD there are 8 leaves.
    if (style.isApplicable(fontStyle)) {
      return trueNode.find(fontStyle);
    }

    return falseNode.find(fontStyle);
  }

  /**
   * Returns the first node of a binary fall. For terminating nodes, this method returns null.
   * 
   * @return the first node of a binary fall.
   */
  public Node<D> getFalseNode() {
    return falseNode;
  }

  /**
   * Returns the second node of a binary fall. For terminating nodes, this method returns null.
   * 
   * @return the second node of a binary fall.
   */
  public Node<D> getTrueNode() {
    return trueNode;
  }

  /**
   * The list is created lazily so leaves that never get entries carry no list. Duplicates and
   * nulls are kept as given.
   */
  public void add(final D entry) {
    if (data == null) {
      data = new ArrayList<D>();
    }

    data.add(entry);
  }

  /**
   * @return a {@link Collection} of the data items contained in this node
   */
  public Collection<D> getData() {
    // Never returns null. The unmodifiable view still reflects entries added later.
    if (data == null) {
      return Collections.emptyList();
    }

    return Collections.unmodifiableList(data);
  }

  /**
   * @return the discriminator of this node. In the context of {@link FontIndex}, this is typically one of the font styles
   */
  public FontIndex.Style getStyle() {
    return style;
  }

  /**
   * Returns true, if this node has no sub nodes (and thus does not discriminate any further regarding the font properties and---in
   * conjunction with the data returned by {@link #getData()}---served as a terminal for the respective binary fall discrimination.
   * 
   * @return true if this is a leaf node for the font properties discrimination in the {@link FontIndex}.
   */
  public boolean isLeaf() {
    return leaf;
  }

  /**
   * Counts branching levels along the true path, e.g. 3 for SERIF, ITALIC, BOLD and 0 for a leaf.
   * A tree built from one builder chain has the same depth on every path, so one path is enough.
   */
  public int getIndexedCharacteristicsCount() {
    return (getTrueNode() != null) ? getTrueNode().getIndexedCharacteristicsCount() + 1 : 0;
  }

  @Override
  public String toString() {
    return "Node [style=" + style + "]";
  }
}
