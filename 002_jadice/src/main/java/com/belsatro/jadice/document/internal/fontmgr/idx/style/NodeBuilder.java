package com.belsatro.jadice.document.internal.fontmgr.idx.style;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;

/**
 * Creates new nodes of type {@link Node} for a specific {@link FontIndex.Style}. Further nodes are created on demand by the node builder
 * returned by {@link #getProceeding()}
 * 
 * @param <D>
 *          The class of data of the type {@link Node}
 */
public class NodeBuilder<D> implements INodeBuilder<D> {
  /** style (data) to use for nodes created by this instance. */
  private final FontIndex.Style style;

  /** The node creator to use for creation of further (possible child) nodes. */
  private INodeBuilder<D> proceeding;

  /**
   * A null style is not rejected here; the Node constructor throws IllegalArgumentException when
   * createNode is called.
   */
  public NodeBuilder(final FontIndex.Style style) {
    this.style = style;
  }

  public void setProceeding(final INodeBuilder<D> proceeding) {
    // A DATA builder must stay terminal, because Node treats only a null builder as the leaf case.
    if ((this.style == FontIndex.Style.DATA) && (proceeding != null)) {
      throw new IllegalArgumentException(FontIndex.Style.DATA + " nodes must not have child nodes");
    }

    this.proceeding = proceeding;
  }

  public INodeBuilder<D> getProceeding() {
    return proceeding;
  }

  /**
   * Creates a new node based on this node builder instance. The newly created node will be associated with the same
   * {@link FontIndex.Style}.
   */
  public Node<D> createNode() {
    // A null proceeding yields a leaf; otherwise the child subtree is built recursively through
    // it.
    return new Node<D>(getProceeding(), style);
  }
}
