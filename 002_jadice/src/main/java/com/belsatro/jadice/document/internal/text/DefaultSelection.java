/*
 * Selection built from a page text content, a shape and the start and end element paths. The
 * bounds are taken once from the shape, validity comes from the content, and the selected text is
 * extracted from the content between the two paths each time it is asked for.
 */
package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * @see com.belsatro.jadice.document.Selection
 */
public class DefaultSelection implements Selection {
  protected Rectangle2D selBounds;
  protected Shape shape;

  private final PageTextContent content;
  private final ElementPath start;
  private final ElementPath end;

  /**
   * Constructor definition.
   * 
   * @param content
   * @param shape
   * @param start
   * @param end
   */
  public DefaultSelection(final PageTextContent content, final Shape shape, final ElementPath start, final ElementPath end) {
    this.content = content;
    this.shape = shape;
    this.start = start;
    this.end = end;
    // shape.getBounds gives the enclosing integer rectangle; a null shape gives an empty rectangle
    // at the origin.
    this.selBounds = (shape != null ? shape.getBounds() : new Rectangle());
  }

  @Override
  public boolean isValid() {
    return content.isValid();
  }

  /**
   * @see com.belsatro.jadice.document.Selection#getBounds()
   */
  @Override
  public Rectangle2D getBounds() {
    return selBounds;
  }

  /**
   * @see com.belsatro.jadice.document.Selection#getShape()
   */
  @Override
  public Shape getShape() {
    return shape;
  }

  @Override
  public Page getPage() {
    return content.getPage();
  }

  @Override
  public String getSelectedText() {
    // The text comes from the paths, not from the shape, and is extracted again on every call.
    return content.getTextExtract(start, end).getText();
  }
}
