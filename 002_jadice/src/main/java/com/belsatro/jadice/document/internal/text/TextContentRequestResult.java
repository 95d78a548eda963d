/*
 * Pairs the blocks a text content factory returned with the rectangle they were requested for;
 * both references are stored as given, without copying or null checks.
 */
package com.belsatro.jadice.document.internal.text;

import java.awt.geom.Rectangle2D;
import java.util.Collection;

public class TextContentRequestResult {
  private final Collection<Block> textContent;
  private final Rectangle2D section;
  public Collection<Block> getTextContent() {
    return textContent;
  }
  public Rectangle2D getSection() {
    return section;
  }
  public TextContentRequestResult(Collection<Block> textContent, Rectangle2D section) {
    this.section = section;
    this.textContent = textContent;
  }
  
}
