package com.belsatro.jadice.document.internal.model;

import com.belsatro.jadice.document.JadiceException;

/**
 * Used as callback interface to operate on a render document tree.
 */
public interface DocTreeProcessor {
  /**
   * Process a simple {@link ModelElement}.
   * 
   * @param content the model element to process
   * @throws JadiceException
   */
  void process(final ModelElement content) throws JadiceException;

  /**
   * Enters a {@link TransparencyGroupContainer} to work on it before its contents are traversed.
   * 
   * @param transparencyGroup a transparency group to process
   * @return if the contents of the container should be traversed. true for traversal false to skip traversal.
   * @throws JadiceException
   */

  boolean enter(TransparencyGroupContainer transparencyGroup) throws JadiceException;

  /**
   * Leave callback to work on a {@link TransparencyGroupContainer} after it's contents have been traversed.
   * 
   * @param transparencyGroup a transparency group to process
   * @throws JadiceException
   */
  void leave(TransparencyGroupContainer transparencyGroup) throws JadiceException;

  /**
   * Enters a {@link Container}.
   * 
   * @param container model element container to process 
   * @return whether to enter the container or skip it
   * @throws JadiceException
   */
  boolean enter(Container container) throws JadiceException;

  /**
   * Leave callback for a finished {@link Container}.
   * 
   * @param container the container to process
   * @throws JadiceException
   */
  void leave(Container container) throws JadiceException;

  /**
   * Enters a {@link RenderRoot} node.
   * 
   * @param renderRoot the model element container to process 
   * @return whether to enter the container or skip it
   * @throws JadiceException
   */
  boolean enter(RenderRoot renderRoot) throws JadiceException;

  /**
   * Leave callback for a finished {@link RenderRoot} node.
   * 
   * @param root the root to process
   * @throws JadiceException
   */
  void leave(RenderRoot root) throws JadiceException;
}
