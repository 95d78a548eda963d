package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.DynamicRenderRoot;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.render.RenderControls;

/**
 * Runs through a document tree and hands its elements to a {@link DocTreeProcessor}.
 */
public interface DocTreeTraversal {
  /**
   * Traverse the tree starting at the given element {@code el}.
   * 
   * @param el the root, an arbitrary model element
   * @param executor the processor to hand the elements to
   */
  void traverse(ModelElement el, DocTreeProcessor executor) throws JadiceException;

  /**
   * Traverse the given {@link RenderRoot}.
   * @param renderRoot the root container
   * @param executor the processor to hand the elements to
   */
  void traverse(RenderRoot renderRoot, DocTreeProcessor executor) throws JadiceException;

  /**
   * Traverse the {@link DynamicRenderRoot} using the given {@link RenderControls}.
   * @param renderRoot the root container
   * @param executor the processor to hand the elements to
   * @param visibleArea the render controls to use
   * @throws JadiceException 
   */
  void traverse(DynamicRenderRoot renderRoot, DocTreeProcessor executor, RenderControls visibleArea) throws JadiceException;
  
  /**
   * Traverse the given {@link Page} using the given {@link RenderControls}.
   * @param page the page to traverse
   * @param executor the processor to hand the elements to
   * @param visibleArea the render controls to use
   * @throws JadiceException 
   */  
  void traverse(Page page, DocTreeProcessor executor, RenderControls visibleArea) throws JadiceException;

}
