/*
 * Represents a selection made over an area of a page's text. It keeps the selecting shape, its
 * bounding box and the text elements found inside, and defers to the page text content for
 * validity, page and text.
 */
package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class AreaSelection implements Selection {
  protected Rectangle2D selBounds;
  protected Shape shape;
  private final PageTextContent content;
  private final List<TextContent<?>> elements;

  private TextExtract textExtract;

  public AreaSelection (PageTextContent content, Shape shape, List<TextContent<?>> elements) {
    this.content = content;
    this.shape = shape;
    this.elements = elements;
    // A null shape gives an empty Rectangle at the origin as bounds, while getShape still returns
    // null.
    selBounds = shape != null ? shape.getBounds() : new Rectangle();
  }

  @Override
  public boolean isValid () {
    return content.isValid();
  }

  @Override
  public Rectangle2D getBounds () {
    return selBounds;
  }

  @Override
  public Shape getShape () {
    return shape;
  }

  @Override
  public Page getPage () {
    return content.getPage();
  }

  @Override
  public String getSelectedText () {
    // The extract is built once on first call and reused afterwards.
    if (null == textExtract)
      textExtract = content.getTextExtract(elements);
    return textExtract.getText();
  }
}
