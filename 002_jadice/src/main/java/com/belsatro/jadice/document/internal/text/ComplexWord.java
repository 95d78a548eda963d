/*
 * Immutable word built from a non-empty list of glyphs: its length is the sum of the glyph
 * lengths, and its bounds come from the inherited updateBounds. A word whose resulting bounds are
 * empty is rejected.
 */
package com.belsatro.jadice.document.internal.text;

import com.belsatro.util.base.collections.FrozenList;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class ComplexWord extends Word {
  private final List<Glyph> glyphs;

  ComplexWord(List<Glyph> gl) {
    if(gl.isEmpty()) 
      throw new IllegalArgumentException("A word must have at least one glyph");
    
    // Wrapped in a FrozenList, which getChildren returns directly.
    this.glyphs = new FrozenList<Glyph>(gl);
    int length = 0;
    for (Glyph g : gl) {
      length += g.length();
    }
    this.length = length;

    // Must come after the glyph list is set, because the check below reads the bounds computed
    // here.
    updateBounds();

    // Happens, for example, when every glyph has zero width or height.
    if(bounds.isEmpty()) 
      throw new IllegalArgumentException("A word must have at least one glyph with a nonzero size");
    
  }

  @Override
  public int length() {
    return length;
  }

  @Override
  public List<Glyph> getChildren() {
    return glyphs;
  }

  @Override
  public Rectangle2D getBounds() {
    return bounds;
  }

  @Override
  public String toString() {
    // The summed glyph length is the exact character count, used as the initial capacity.
    final StringBuilder builder = new StringBuilder(length);
    for (final Glyph glyph : glyphs) {     
      if (glyph.length() == 1) {
        builder.append(glyph.charAt(0));
      } else {
        builder.append(glyph.getCharacters());
      }
    }
    return builder.toString();
  }
}
