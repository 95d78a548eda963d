/*
 * Models text that has a known box but no drawable glyphs. The constructor fixes a width and
 * height at the origin, and each glyph gets an equal share of that width as its advance. Positions
 * are computed on demand unless set explicitly. Glyph transforms and per-glyph bounds are not
 * supported and come back as null.
 */
package com.belsatro.jadice.document.internal.model.font;

import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This class describes a non renderable glyph vector
 */
public class NonRenderableGlyphVector extends AbstractGlyphVector {
  private Rectangle2D bounds = null;

  private Point2D[] positions = null;

  private char[][] codepoints = null;

  /**
   * Constructor.
   *
   */
  public NonRenderableGlyphVector(final float posX, final float posY, final float width, final float height, final char[][] codepoints) {
    super(posX, posY);
    this.bounds = new Rectangle2D.Float(0, 0, width, height);
    this.codepoints = codepoints;
  }

  public NonRenderableGlyphVector(final float posX, final float posY, final float width, final float height, final char[] codepoints) {
    this(posX, posY, width, height, wrapChars(codepoints));
  }

  @Override
  public GlyphMetrics getGlyphMetrics(final int i) {
    // Each entry of codepoints counts as one glyph, so a width of 30 over three entries gives
    // cWidth 10, and every glyph gets the same metrics whatever i is.
    final float cWidth = (float) bounds.getWidth() / ((float) codepoints.length);
    final Rectangle2D.Float r = new Rectangle2D.Float(0f, 0f, cWidth, (float) bounds.getHeight());
    return new GlyphMetrics(cWidth, r, GlyphMetrics.STANDARD);
  }

  @Override
  public Point2D getGlyphPosition(final int i) {
    // Without explicit positions, glyph i sits at i times the uniform advance, e.g. glyph 2 at x
    // 20 for an advance of 10; once any position has been set, unset entries are filled with that
    // value and kept.
    if (positions == null) {
      return new Point2D.Float(i * getGlyphMetrics(i).getAdvance(), 0f);
    } else {
      Point2D result = positions[i];
      if (result == null) {
        positions[i] = result = new Point2D.Float(i * getGlyphMetrics(i).getAdvance(), 0f);
      }

      return result;
    }
  }

  @Override
  public AffineTransform getGlyphTransform(final int i) {
    return null;
  }

  @Override
  public int getNumGlyphs() {
    return codepoints.length;
  }

  @Override
  public Shape getGlyphLogicalBounds(final int index) {
    return null;
  }

  @Override
  public Shape getGlyphVisualBounds(final int index) {
    return null;
  }

  @Override
  public void setGlyphPosition(final int i, final Point2D pos) {
    if (positions == null) {
      positions = new Point2D[codepoints.length];
    }
    positions[i] = pos;
  }

  @Override
  public void setGlyphTransform(final int glyphIndex, final AffineTransform newTX) {

  }

  @Override
  public char[][] getUnicodeChars() {
    return codepoints;
  }

  @Override
  protected Rectangle2D getBoundingBoxUntranslated() {
    // The rectangle always starts at 0,0 and keeps the width and height given to the constructor.
    return bounds;
  }

}
