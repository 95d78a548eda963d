package com.belsatro.jadice.document.internal.text;

import com.belsatro.util.base.AffineTransforms;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * <code>DebugGlyph</code> is a {@link Glyph} implemtation that provides general
 * debug information for a glyph. The following information is captured:
 * 
 * <ul>
 * <li>the character(s) of this glyph (conceptually)</li>
 * <li>the coordinate (x,y) of the glyph in the page coordinate system</li>
 * <li>the <i>logical bounds</i> (i.e. the areas that characterize the text that
 * is associated with the glyph)</li>
 * <li>the <i>visual bounds</i> (i.e. the actually painted areas that represent
 * the glyph in the page coordinate system)
 * </ul>
 * 
 * 
 */
public class DebugGlyph extends Glyph {
  /**
   * Logical and visual bounds, per the class description, are in page coordinates and must move
   * together with the origin.
   */
  private Shape logicalBounds;

  private Shape visualBounds;

  private float originX;

  private float originY;

  public DebugGlyph(final char[] characters, final float advanceX, final float ascent, final float descent, final float cXOffset, final float cYOffset,
      final float originX, final float originY, final Shape logicalBounds, final Shape visualBounds) {
    super(characters, advanceX, ascent, descent, cXOffset, cYOffset);
    this.originX = originX;
    this.originY = originY;
    this.logicalBounds = logicalBounds;
    this.visualBounds = visualBounds;
  }

  /**
   * Convenience form for a glyph that stands for exactly one character.
   */
  public DebugGlyph(char character, final float advanceX, final float ascent, final float descent, final float cXOffset, final float cYOffset,
      final float originX, final float originY, final Shape logicalBounds, final Shape visualBounds) {
    this(new char[] { character }, advanceX, ascent, descent, cXOffset, cYOffset, originX, originY, logicalBounds, visualBounds);
  }

  /**
   * Returns the bounds of the logical representation of the glyph (i.e. an
   * extract of the text behind the glyph). Usually this area is the area of the
   * glyph that contains the character representation with a given font.
   * 
   * @return logical glyph bounds.
   */
  public Shape getLogicalBounds() {
    return logicalBounds;
  }

  /**
   * Returns the visual bounds of the glyph (i.e. the areas that are <i>painted
   * on the page</i>).
   * 
   * @return visual glyph bounds.
   */
  public Shape getVisualBounds() {
    return visualBounds;
  }

  @Override
  public void transform(final AffineTransform m) {
    // The base glyph is transformed first; then both bound shapes and the origin get the same
    // matrix so all stay in one coordinate system.
    super.transform(m);

    this.logicalBounds = AffineTransforms.createTransformedShape(m, logicalBounds);
    this.visualBounds = AffineTransforms.createTransformedShape(m, visualBounds);

    final float[] orig = new float[] { originX, originY };
    // Transforms the single origin point in place, using the same array as source and target.
    m.transform(orig, 0, orig, 0, 1);
    this.originX = orig[0];
    this.originY = orig[1];
  }

  public float getOriginX() {
    return originX;
  }

  public float getOriginY() {
    return originY;
  }

}
