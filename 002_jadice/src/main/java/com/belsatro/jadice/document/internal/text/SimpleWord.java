package com.belsatro.jadice.document.internal.text;

import com.belsatro.util.base.collections.FrozenList;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A word where all glyphs have no transformation in their base transform.
 */
public class SimpleWord extends Word {
  private final char[][]  characters;
  private final float     baseline;
  private final float[]   xPositions;

  /**
   * Creates a new word containing the given glyphs.
   * 
   * @param glyphs
   *          The simple glyphs that this word consists of. May not be empty and
   *          all glyphs must be simple, i.e. have no transform other than the
   *          identity.
   */
  SimpleWord(List<Glyph> glyphs) {
    // An empty word is rejected; the baseline below reads the first glyph.
    if (glyphs.isEmpty()) {
      throw new IllegalArgumentException("A word must have at least one glyph");
    }
    length = glyphs.size();
    characters = new char[length][];
    xPositions = new float[length];
    bounds.setRect(0, 0, 0, 0);
    int index = 0;
    for (Glyph glyph : glyphs) {
      // An exact class match, so subclasses of Glyph are rejected as well.
      if (glyph.getClass().equals(Glyph.class)) {
        // The bounds start as an empty rectangle at the origin. The first glyph sets the frame so
        // that the union does not include the origin.
        if (bounds.isEmpty()) {
          bounds.setFrame(glyph.getBounds());
        } else {
          bounds.add(glyph.getBounds());
        }
        xPositions[index] = glyph.getX();
        characters[index] = glyph.getCharacters();
        index++;
      } else {
        throw new IllegalArgumentException("The SimpleWord supports plain Glyphs only");
      }
    }
    // The first glyph's baseline is kept for the whole word.
    baseline = glyphs.get(0).getBaseline();
  }

  public int length() {
    return length;
  }

  /**
   * Returns the glyphs of this word.
   * <p>
   * You must assume that the returned collection is newly created.
   */
  public List<Glyph> getChildren() {
    // Glyphs are rebuilt on every call from the stored arrays and share the word's y and height.
    // Glyph i is as wide as the gap to glyph i+1, and the last one reaches the right edge. For
    // example, x 10 and 16 with bounds x=10, width=14 give widths 6 and 8.
    Glyph[] glyphs = new Glyph[length];
    for (int i = 0; i < length; i++) {
      glyphs[i] = new Glyph(characters[i], xPositions[i], bounds.y,
          i < length - 1 ? xPositions[i + 1] - xPositions[i] : bounds.x
              + bounds.width - xPositions[i], bounds.height, baseline);
    }
    return new FrozenList<Glyph>(glyphs);
  }

  public Rectangle2D getBounds() {
    return bounds;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(length);
    for (Glyph g : getChildren()) {
      if (g.length() == 0) {
        sb.append(g.charAt(0));
      }
      else {
        sb.append(g.getCharacters());
      }
    }

    return sb.toString();
  }

}
