package com.belsatro.jadice.document.internal.fontmgr.idx.style;

/**
 * Builds the terminating nodes of a font index tree.
 * 
 * @param <D>
 *          The class of the data entries.
 * 
 */
public class DataNodeBuilder<D> implements INodeBuilder<D> {

  /**
   * Every call returns a fresh leaf, so each path through the tree gets its own data list.
   */
  public Node<D> createNode() {
    return new DataNode<D>();
  }
}
