package com.belsatro.jadice.document.internal.fontmgr.idx.style;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;

/**
 * Factory for structured font index trees (instances of {@link Node}. EXAMPLE:<br/>
 * 
 * <pre>
 *    NodeTreeFactory nodeTreeFactory = new NodeTreeFactory(Style.SERIF);
 *    nodeTreeFactory.append(Style.ITALIC)
 *                   .append(Style.BOLD);
 *    fontIndexTree = nodeTreeFactory.build();
 * </pre>
 * 
 * @param <D>
 *          The class of the data entries.
 * 
 */
public class NodeTreeFactory<D> {
  /** first node builder in the chain of node builders. */
  private final NodeBuilder<D>  first;
  /** last node builder in the chain of node builders. */
  private NodeBuilder<D> last;

  /**
   * first and last start as the same builder, so build() on a fresh factory gives one branching
   * level above two leaves.
   */
  public NodeTreeFactory(final FontIndex.Style style) {
    if (style == null) {
      throw new IllegalArgumentException("style must not be null");
    }

    // Add binary fall to first node
    this.first = this.last = new NodeBuilder<D>(style);
  }

  /**
   * Adds another branching point with two further nodes. The resulting tree structure looks like:
   * 
   * <pre>
   * Node ---------A--------
   *  |                      |
   * Node                  Node
   * -B- -B-                -B- -B-
   * </pre>
   * 
   * A and B resemble any styles (Style) or the {@link FontIndex.Style#DATA terminating} marker.
   * 
   * @param style
   *          The branching from which to add two further nodes branching.
   * 
   * @return This same factory for chaining purposes.
   */
  public NodeTreeFactory<D> append(final FontIndex.Style style) {
    // Each append links a new level below the previous one, so the order of calls is the order of
    // tests in Node.find.
    final NodeBuilder<D> nb = new NodeBuilder<D>(style);
    last.setProceeding(nb);
    last = nb;
    return this;
  }

  /**
   * Constructs the actual {@link Node} tree specified by all calls to {@link #append(FontIndex.Style)} before.
   * 
   * @return the root {@link Node} for the font index tree.
   */
  public Node<D> build() {
    // The DATA terminator is what stops the recursion. Each build installs a fresh one on the last
    // builder and returns a new, separate tree.
    last.setProceeding(new DataNodeBuilder<D>());
    // For n styles the tree has 2^(n+1) - 1 nodes, all created by this call.
    return first.createNode();
  }
}
