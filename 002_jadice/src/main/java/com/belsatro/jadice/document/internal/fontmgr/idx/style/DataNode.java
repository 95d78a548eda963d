package com.belsatro.jadice.document.internal.fontmgr.idx.style;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;

/**
 * Tree node that holds index data instead of further nodes.
 * 
 * @param <D> The class of the data entries.
 * 
 */
public class DataNode<D> extends Node<D> {

  /**
   * A null builder makes this a leaf with no children, and style DATA marks it as the terminating
   * node.
   */
  public DataNode() {
    super(null, FontIndex.Style.DATA);
  }
}
