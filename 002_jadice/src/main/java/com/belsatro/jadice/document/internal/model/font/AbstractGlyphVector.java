package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.util.base.AffineTransforms;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * See {@link JadiceGlyphVector}, which is actually what we use, as {@link IFont} is our abstracted analogue to 
 * {@link Font}.
 */
public abstract class AbstractGlyphVector implements RenderElement {
  /**
   * Maps (x, y) to (x, -y), turning y-up font coordinates into y-down screen coordinates. Every
   * instance that keeps the default transform shares this one object, so it must not be modified
   * in place.
   */
  public static final AffineTransform CARTESIAN_TO_SCREEN = AffineTransforms.immutableTransform(AffineTransform
      .getScaleInstance(
          1, -1
          )
                                                                                               );
  public static enum RenderingMode {
    FILL_TEXT,
    STROKE_TEXT,
    STROKE_AND_FILL_TEXT,
    INVISIBLE
  }

  private RenderingMode renderingMode = RenderingMode.FILL_TEXT;
  private float posX, posY;
  private Rectangle2D bbox;
  /**
   * setTransform stores the given reference without copying it. Changing that object afterwards
   * changes this vector's geometry.
   */
  protected AffineTransform transform = CARTESIAN_TO_SCREEN;

  protected AbstractGlyphVector(float x, float y) {
    posX = x;
    posY = y;
  }

  /**
   * Sets the location of this <code>GlyphVector</code>.
   * @param x x coordinate in the unscaled, untransformed coordinate space
   * defined by <code>IFont</code> 
   * @param y y coordinate in the unscaled, untransformed coordinate space
   * defined by <code>IFont</code>
   */
  public void setLocation(float x, float y) {
    // The cached box includes the position offset, so it is dropped whenever the position changes.
    bbox = null;
    posX = x;
    posY = y;
  }

  /**
   * Sets the horizontal location of this <code>GlyphVector</code>.
   * @param x x coordinate in the unscaled, untransformed coordinate space
   * defined by <code>IFont</code> 
   */
  public void setPosX(float x) {
    bbox = null;
    posX = x;
  }

  /**
   * Sets the vertical location of this <code>GlyphVector</code>.
   * @param y y coordinate in the unscaled, untransformed coordinate space
   * defined by <code>IFont</code>
   */
  public void setPosY(float y) {
    bbox = null;
    posY = y;
  }

  /**
   * Gets the position of a glyph.
   * @param i the index of the glyph
   * @return a <code>Point2D</code> object that represents a vector from the
   * reference point to this glyph's origin.
   */
  public abstract Point2D getGlyphPosition(int i);
  /**
   * Sets the position of a glyph.
   * @param i the index of the glyph
   * @param p a <code>Point2D</code> object that is the position at which 
   * to place the glyph.
   */
  public abstract void setGlyphPosition(int i, Point2D p);
  /**
   * Gets the metrics associated with a glyph in this {@link AbstractGlyphVector}.
   * @param i the index of the glyph
   * @return glyph metrics for <code>i</code>th glyph in this <code>IFont</code>
   * or <code>null</code> if not available for this font.
   */
  public abstract GlyphMetrics getGlyphMetrics(int i);
  /**
   * Gets the number of glyphs in this <code>GlyphVector</code>.
   * @return The number of glyphs in this <code>GlyphVector</code>.
   */
  public abstract int getNumGlyphs();

  /**
   * Sets the transform of a glyph in this <code>IGlyphVector</code>.
   * The transform is relative to the glyph position. 
   * Some glyph infos may thus already be transformed using the default
   * glyph transform. The resulting transform is
   * <code>defaultGlyphTransform * tx</code>
   * @param i the index into this <code>IGlyphVector</code>
   * @param tx a new transform for the glyph at a specified index
   * in this <code>IGlyphVector</code>
   */
  public abstract void setGlyphTransform(int i, AffineTransform tx);
  /**
   * Returns the transform of a glyph in this <code>IGlyphVector</code>.
   * The transform is relative to the glyph position and it includes 
   * the default glyph transform of the font.
   * @param i the index into this <code>IGlyphVector</code>
   * @return the transform of the glyph at a specified index in this
   * <code>IGlyphVector</code>.
   */
  public abstract AffineTransform getGlyphTransform(int i);

  /**
   * Gets the horizontal location of this <code>GlyphVector</code>.
   * The horizontal location is in the unscaled, untransformed coordinate
   * space defined by <code>IFont</code>.
    * @return the horizontal location of this <code>GlyphVector</code>.
   */
  public float getPosX() {
    return posX;
  }

  /**
   * Gets the vertical location of this <code>GlyphVector</code>.
   * The vertical location is in the unscaled, untransformed coordinate
   * space defined by <code>IFont</code>.
   * @return the vertical location of this <code>GlyphVector</code>.
   */
  public float getPosY() {
    return posY;
  }

  /**
   * Gets the rendering mode of this {@link AbstractGlyphVector}.
    */
  public RenderingMode getRenderingMode() {
    return renderingMode;
  }

  /**
   * Sets the rendering mode of this {@link AbstractGlyphVector}.
   */
  public void setRenderingMode(final RenderingMode renderingMode) {
    this.renderingMode = renderingMode;
  }
  
  /**
   * @return in bidi environments, an array of char sequences. In a logical
   * string (as the codeUnits[] array stores the text) there might be
   * LTL characters embedded into RTL text. After determining the text
   * direction contiguous LTL character
   * sequences are separated with a single char[] array. These
   * char[] arrays must be handled as string subsequences!
   * The visual order of the returned char[] array is the default text
   * direction of the string (as the codeUnits[] array stores it)
   * Note, that the numbers of arrays returned for a 
   * {@link AbstractGlyphVector} can never be higher than the number of
   * underlying glyphs.
   */
  public abstract char[][] getUnicodeChars();

  /**
   * @return same as {@link #getUnicodeChars()} but flattened into a single
   * array.
   */
  public char[] getUnicodeCharsFlattened() {
    // The first pass sums the lengths so the result is allocated only once. For example, {{'a'},
    // {'b','c'}} gives length 3 and "abc". An empty outer array gives an empty result.
    final char[][] rawChars = getUnicodeChars();
    int length = 0;
    for(char[] s: rawChars) {
      length += s.length;
    }
    final char[] result = new char[length];
    int offset = 0;
    for(char[] s: rawChars) {
      System.arraycopy(s, 0, result, offset, s.length);
      offset += s.length;
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * @see java.awt.font.GlyphVector#getVisualBounds()
   */
  public final Rectangle2D getBoundingBox() {
    return getVisualBounds();
  }

  /**
   * The untranslated box is mapped through translate(posX, posY) * transform, so the transform is
   * applied first and the offset last. For example, with the y-flip default and position (10, 20),
   * a box spanning y 0..5 ends up at y 15..20.
   */
  public Rectangle2D getVisualBounds() {
    final Rectangle2D bb = getBoundingBoxUntranslated();
    final AffineTransform translation = AffineTransform.getTranslateInstance(posX, posY);
    // This concatenation order makes the transform act before the translation. Reversing it would
    // flip the offset as well.
    translation.concatenate(transform);
    bbox = AffineTransforms.createTransformedBounds2D(translation, bb);
    // Returns a copy so callers cannot alter the stored box.
    return (Rectangle2D) bbox.clone();
  }

  protected abstract Rectangle2D getBoundingBoxUntranslated();

  public abstract Shape getGlyphLogicalBounds(int glyphIndex);

  /**
   * Returns the pixel bounding box of the glyph, which is
   * identical to {@link #getGlyphVisualBounds(int)}
   * converted to an int (and forced to include the pixels the visual
   * bounds rectangle touches). An absolute offset offset added to the
   * bounding rectangle (in the very same space) is honored.
   * @param i
   * @param absoluteXOffset
   * @param absoluteYOffset
   */
  public Rectangle getGlyphPixelBounds(int i, float absoluteXOffset, float absoluteYOffset) {
    // Rounds outward (floor of the minimum, ceil of the maximum) so every pixel the bounds touch
    // is included. The offsets are added before rounding. For example, x from 1.2 to 3.1 gives
    // minX 1, maxX 4, width 3.
    final Rectangle2D visualBB = getGlyphVisualBounds(i).getBounds2D();
    final int minX = (int) Math.floor(visualBB.getX() + absoluteXOffset);
    final int minY = (int) Math.floor(visualBB.getY() + absoluteYOffset);
    final int maxX = (int) Math.ceil(visualBB.getMaxX() + absoluteXOffset);
    final int maxY = (int) Math.ceil(visualBB.getMaxY() + absoluteYOffset);
    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }
  
  public abstract Shape getGlyphVisualBounds(int glyphIndex);

  public void setTransform(AffineTransform transform) {
    this.transform = transform;
  }

  public AffineTransform getTransform() {
    return transform;
  }

  /**
   * Helper method to wrap a single array of char into an array of char 
   * arrays.
   */
  protected static char[][] wrapChars(char[] chars) {
    // Each char becomes its own one-char sequence, so the result has exactly as many entries as
    // the input. An empty input gives an empty result.
    final char[][] ret = new char[chars.length][];
    for(int i=0; i<chars.length; i++) {
      ret[i] = new char[] {chars[i] };
    }
    return ret;
    
  }
}
