package com.belsatro.jadice.document.internal.fontmgr.idx.style;

/**
 * Creates new nodes.
 * 
 * @param <D> The class of data of the node.
 * 
 */
public interface INodeBuilder<D> {

  /**
   * Creates a new node.
   * 
   * @return new node.
   */
  public Node<D> createNode();
}
