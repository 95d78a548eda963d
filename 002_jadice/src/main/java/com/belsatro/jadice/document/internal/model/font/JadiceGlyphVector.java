package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Each glyph has a raw position relative to the vector. Its user-space position is the position
 * offset plus transform(raw). Union bounds are cached and cleared as described at their fields.
 */
public class JadiceGlyphVector extends AbstractGlyphVector {

  private static final Logger LOGGER = LoggerFactory.getLogger(JadiceGlyphVector.class);

  private final IFont font;
  private final char[][] unicodeCharacters;

  private final GlyphIDs glyphIDs;
  private GlyphMetrics[] glyphMetrics;
  private AffineTransform glyphTransforms[];
  
  /** 
   * The glyph positions WITHOUT the impact of the {@link #transform} (as set
   * by the outside caller) and without the position offset. Apply
   * {@link #transform} and the position offset to these positions to get the
   * user-space (page) position. 
   */
  private final float[] glyphXPositions, glyphYPositions;
  /**
   * Cached unions of glyph bounds, where null means recompute. setTransform, setGlyphPosition,
   * setGlyphTransform and performDefaultLayout clear both.
   */
  private Rectangle2D visualBounds, logicalBounds;

  /**
   * Lazily computed inverse of transform. It is cleared by setTransform.
   */
  private AffineTransform itx;

  /**
   * Main constructor.
   * @param posX Horizontal draw position.
   * @param posY Vertical draw position.
   * @param font Font used to draw glyphs.
   * @param glyphRefs Array of glyph references
   * @param unicodeChars Same number of entries as {@code glyphRefs} !!!
   */
  public JadiceGlyphVector(final float posX, final float posY, final IFont font, final int[] glyphRefs, final char[][] unicodeChars) {
    super(posX, posY);
    this.font = font;
    // max starts at 0, so negative references never select the int storage.
    int max = 0;
    for(int ref: glyphRefs) {
      if(ref > max) {
        max = ref;
      }
    }
    // if no glyph reference reaches 0xffff, use the
    // short impl
    if(max<0xffff) {
      this.glyphIDs = new ShortGlyphIDs(glyphRefs);
    }
    else {
      this.glyphIDs = new IntGlyphIDs(glyphRefs);
    }
    // The array is kept by reference rather than copied.
    this.unicodeCharacters = unicodeChars;
    // Replaces the inherited y-flip with identity, so raw positions equal transformed positions
    // until setTransform is called.
    this.transform = new AffineTransform();
    this.glyphXPositions = new float[glyphRefs.length];
    this.glyphYPositions = new float[glyphRefs.length];
    if(glyphRefs.length == 0) {
      LOGGER.warn("A glyph vector of length 0 should be optimized away.");
    }
    // Must run after the position arrays exist. glyphTransforms is still null here, so the
    // untransformed advances are used.
    performDefaultLayout();
  }

  /**
   * Main constructor.
   * @param posX Horizontal draw position.
   * @param posY Vertical draw position.
   * @param font Font used to draw glyphs.
   * @param glyphRefs Array of glyph references
   * @param unicodeChars Same number of entries as {@code glyphRefs} !!!
   */
  public JadiceGlyphVector(final float posX, final float posY, final IFont font, final int[] glyphRefs, final char[] unicodeChars) {
    // Wrapping gives one single-char entry per char, matching one entry per glyph when the lengths
    // agree.
    this(posX, posY, font, glyphRefs, wrapChars(unicodeChars));
  }

  
  /** 
   * A convenience constructor to create a glyph vector for a given font and unicode string.
   * The glyph IDs are resolved via {@link IFont#getGlyphIDs(String)}.
   */
  public JadiceGlyphVector(float x, float y, IFont font, String s) {
    this(x, y, font, font.getGlyphIDs(s), s.toCharArray());
  }

  /**
   * Places glyphs end to end from (0, 0), each starting where the previous advance ended. For
   * example, advances of 5 and 7 give x positions 0, 5 and 12 for three glyphs. Calling this
   * overwrites positions set through setGlyphPosition.
   */
  public void performDefaultLayout() {
    float glyphPosX = 0, glyphPosY = 0;
    float[] advance = new float[2];
    for (int i = 0; i < glyphIDs.getNumGlyphs(); i++) {
      glyphXPositions[i] = glyphPosX;
      glyphYPositions[i] = glyphPosY;
      final GlyphMetrics gm = font.getGlyphMetrics(glyphIDs.getGlyphID(i));
      final AffineTransform gmtx = glyphTransforms != null ? glyphTransforms[i] : null;
      if(null != gmtx) {
        // we have to transform the advance
        advance[0] = gm.getAdvanceX();
        advance[1] = gm.getAdvanceY();
        // The advance is mapped through the glyph transform. For example, a scale of 2 doubles the
        // step to the next glyph.
        gmtx.transform(advance, 0, advance, 0, 1);
        glyphPosX += advance[0];
        glyphPosY += advance[1];
      } else {
        glyphPosX += gm.getAdvanceX();
        glyphPosY += gm.getAdvanceY();
      }
    }
    visualBounds = null;
    logicalBounds = null;
  }
  
  @Override
  public void setTransform(AffineTransform transform) {
    // The bounds and the inverse depend on the transform, so all three caches are dropped.
    super.setTransform(transform);
    visualBounds = null;
    logicalBounds = null;
    itx = null;
  }

  /**
   * {@inheritDoc}
   * <br>
   * The total transform is applied to the raw glyph position.
   */
  public Point2D getGlyphPosition(int i) {
    final Point2D ret = getGlyphPositionRaw(i);
    final AffineTransform transform = getTransform();
    // A null or identity transform leaves the raw position unchanged. The position offset is not
    // added here.
    if(null != transform && ! transform.isIdentity()) {
      transform.transform(ret, ret);
    }
    return ret;
  }
  
  /**
   * This returns the RAW position of the glyph, i.e. without any transformation
   * applied and before applying the absolute position offset.
   * @param i
   */
  public Point2D getGlyphPositionRaw(final int i) {
    return new Point2D.Float(glyphXPositions[i], glyphYPositions[i]);
  }

  
  /**
   * Reuses ret when it is given, which must then hold at least 2 floats. Unlike
   * getGlyphPosition(int), this requires a non-null transform.
   */
  public float[] getGlyphPosition(int i, float[] ret) {
    if (null == ret) {
      ret = new float[2];
    }
    ret[0] = glyphXPositions[i];
    ret[1] = glyphYPositions[i];
    final AffineTransform transform = getTransform();
    if(! transform.isIdentity() ) {
      transform.transform(ret, 0, ret, 0, 1);      
    }
    return ret;
  }
  
  /**
   * Reuses ret when it is given, which avoids an allocation per call. The position offset is not
   * added.
   */
  public Point2D getGlyphPosition(int i, Point2D ret) {
    if (null == ret) {
      ret = new Point2D.Float();
    }
    ret.setLocation(glyphXPositions[i], glyphYPositions[i]);
    final AffineTransform transform = getTransform();
    if(! transform.isIdentity() ) {
      transform.transform(ret, ret);      
    }
    return ret;
  }

  public void setGlyphPosition(int i, Point2D newPos) {
    // Float values are read directly, while other points are narrowed to float.
    if (newPos instanceof Point2D.Float) {
      setGlyphPosition(i, ((Point2D.Float) newPos).x, ((Point2D.Float) newPos).y);
    }
    else {
      setGlyphPosition(i, (float) newPos.getX(), (float) newPos.getY());
    }
  }

  public void setGlyphPosition(int i, float x, float y) {
    // Positions are stored raw, so the given transformed position is mapped back through the
    // inverse. For example, under a scale of 2, setting (10, 4) stores (5, 2).
    final AffineTransform itx = getInverseTransform();
    if(! itx.isIdentity()) {
      float[] ret = { x, y };
      itx.transform(ret, 0, ret, 0, 1);
      x = ret[0];
      y = ret[1];
    }
    glyphXPositions[i] = x;
    glyphYPositions[i] = y;
    visualBounds = null;
    logicalBounds = null;
  }

  private AffineTransform getInverseTransform() {
    if(null == itx) {
      try {
        // A singular transform, such as a scale of 0, cannot be inverted and leads to an
        // IllegalStateException.
        itx = getTransform().createInverse();
      } catch(NoninvertibleTransformException e) {
        throw new IllegalStateException("Glyph vector transformation is not invertible"); 
      }
    }
    return itx;
  }

  public GlyphMetrics getGlyphMetrics(int i) {
    // The cache array is allocated on first use and filled one index at a time.
    if(null == glyphMetrics) {
      glyphMetrics = new GlyphMetrics[getNumGlyphs()];
    }
    if(null == glyphMetrics[i]) {
      GlyphMetrics gm = font.getGlyphMetrics(glyphIDs.getGlyphID(i));
      final AffineTransform gmtx = glyphTransforms != null ? glyphTransforms[i] : null;
      // Metrics are cached on first request, using the glyph transform set at that moment.
      if(null != gmtx) {
        // we have to transform the advance and the bounds
        final float advance[] = new float[2];
        advance[0] = gm.getAdvanceX();
        advance[1] = gm.getAdvanceY();
        gmtx.transform(advance, 0, advance, 0, 1);
        Rectangle2D bounds2D = AffineTransforms.createTransformedBounds2D(gmtx, gm.getBounds2D());
        
        // The horizontal flag is set whenever the untransformed advance has no y component.
        gm = new GlyphMetrics( 
                              gm.getAdvanceY() == 0,
                              advance[0], 
                              advance[1],
                              bounds2D,
                              (byte) gm.getType());
      }
      glyphMetrics[i] = gm;
    }
    return glyphMetrics[i];
  }

  public int getNumGlyphs() {
    return glyphIDs.getNumGlyphs();
  }

  public void setGlyphTransform(int i, AffineTransform newTX) {
    if (null == glyphTransforms) {
      // Allocated on first use. A null entry means the glyph has no transform of its own.
      glyphTransforms = new AffineTransform[glyphIDs.getNumGlyphs()];
    }
    // Stores a copy so later changes to newTX do not affect the glyph. Passing null removes the
    // transform.
    glyphTransforms[i] = (null != newTX) ? (AffineTransform) newTX.clone() : null;
    visualBounds = null;
    logicalBounds = null;
    if (null != glyphMetrics) {
      glyphMetrics[i] = null;
    }
  }

  public AffineTransform getGlyphTransform(int i) {
    // Returns a copy so callers cannot change the stored transform, or null if none is set.
    return ((null != glyphTransforms && null != glyphTransforms[i]) ? (AffineTransform) glyphTransforms[i].clone() : null);
  }

  public char[][] getUnicodeChars() {
    // The clone is shallow: the outer array is new, but the inner char arrays are shared.
    return unicodeCharacters.clone();
  }

  protected Rectangle2D getBoundingBoxUntranslated() {
    // still empty
    return null;
  }
  
  public Rectangle2D getVisualBounds() {
    // Union of all glyph visual bounds, computed once and then cached.
    if (null == visualBounds) {
      for (int i = 0; i < glyphIDs.getNumGlyphs(); i++) {
        if (null == visualBounds) {
          visualBounds = getGlyphVisualBounds(i).getBounds2D();
        }
        else {
          visualBounds.add(getGlyphVisualBounds(i).getBounds2D());
        }
      }
    }
    // With zero glyphs, this yields an empty rectangle at the origin.
    if(null == visualBounds) {
      visualBounds = new Rectangle();
    }
    return (Rectangle2D) visualBounds.clone();
  }

  public Rectangle2D getLogicalBounds() {
    if (null == logicalBounds) {
      for (int i = 0; i < glyphIDs.getNumGlyphs(); i++) {
        if (null == logicalBounds) {
          logicalBounds = getGlyphLogicalBounds(i).getBounds2D();
        }
        else {
          logicalBounds.add(getGlyphLogicalBounds(i).getBounds2D());
        }
      }
    }
    if(null == logicalBounds) {
      logicalBounds = new Rectangle();
    }
    // Returns a copy so callers cannot alter the cache.
    return (Rectangle2D) logicalBounds.clone();
  }

  /**
   * Applies the font transform, the glyph transform, the glyph position,
   * the total transform and the position offset to the font's logical bounds
   * of the glyph.
   */
  public Shape getGlyphLogicalBounds(int i) {
    Shape ret = font.getGlyphLogicalBounds(glyphIDs.getGlyphID(i));
    final AffineTransform ftransform = font.getTransform();
    if(null != ftransform && ! ftransform.isIdentity()) {
      ret = AffineTransforms.createTransformedShape(ftransform, ret);    
    }
    if (null != glyphTransforms) {
      if(  null != glyphTransforms[i] ) {
        final AffineTransform gmtx = glyphTransforms[i];
        if( ! gmtx.isIdentity()) {
          ret = AffineTransforms.createTransformedShape(gmtx, ret);    
        }
      }
    }
    // The zero and identity checks only avoid no-op transforms. The resulting shape is the same
    // either way.
    if(glyphXPositions[i] != 0 || glyphYPositions[i] != 0) {
      final AffineTransform tx = AffineTransform.getTranslateInstance(glyphXPositions[i], glyphYPositions[i]);
      ret = AffineTransforms.createTransformedShape(tx, ret);
    }
    if(transform != null && ! transform.isIdentity()) {
      ret = AffineTransforms.createTransformedShape(transform, ret);
    }
    if( getPosX() != 0 || getPosY() != 0) {
      final AffineTransform newtx = 
        AffineTransform.getTranslateInstance(getPosX(), getPosY());
      ret = AffineTransforms.createTransformedShape(newtx, ret);
    }
    return ret;
  }

  /**
   * The parameter is an index into this vector, not a font glyph ID. Transforms are applied in the
   * same order as in getGlyphLogicalBounds.
   */
  public Shape getGlyphVisualBounds(int glyphID) {
    Shape glyphShape = font.getGlyphVisualBounds(this.glyphIDs.getGlyphID(glyphID));
    final AffineTransform ftransform = font.getTransform();
    if(null != ftransform && ! ftransform.isIdentity()) {
      glyphShape = AffineTransforms.createTransformedShape(ftransform, glyphShape);
    }
    if (null != glyphTransforms) {
      final AffineTransform gmtx = glyphTransforms[glyphID];
      if(null != gmtx) {
        if( ! gmtx.isIdentity() ) {
          glyphShape = AffineTransforms.createTransformedShape(gmtx, glyphShape);
        }
      }
    }
    if(glyphXPositions[glyphID] != 0 || glyphYPositions[glyphID] != 0) {
      final AffineTransform tx = AffineTransform.getTranslateInstance(glyphXPositions[glyphID], glyphYPositions[glyphID]);
      glyphShape = AffineTransforms.createTransformedShape(tx, glyphShape);
    }
    if(transform != null && ! transform.isIdentity()) {
      glyphShape = AffineTransforms.createTransformedShape(transform, glyphShape);
    }
    if( getPosX() != 0 || getPosY() != 0) {
      final AffineTransform newtx = 
        AffineTransform.getTranslateInstance(getPosX(), getPosY());
      glyphShape = AffineTransforms.createTransformedShape(newtx, glyphShape);
    }
    return glyphShape;
  }

  /**
   * @return the glyph ID at the given index.
   */
  public int getGlyphID(final int glyphIndex) {
    return glyphIDs.getGlyphID(glyphIndex);
  }

  public IFont getFont() {
    return font;
  }
}
