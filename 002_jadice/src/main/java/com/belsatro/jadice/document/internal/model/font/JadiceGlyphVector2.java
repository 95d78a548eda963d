package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Equivalent to <code>JadiceGlyphVector</code> to represent logical glyph vectors of a text result.
 * <p>
 * A <code>JadiceGlyphVector</code> holds the global transform, the code points
 * (glyph IDs), the transform per glyph, the per glyph visual bounds
 * and logical bounds.
 * <p>
 * Differing from <code>java.awt.font.GlyphVector</code>, type information and positions are
 * not accessible. Additionally, accessing the per-glyph transforms is possible here.
 * <p>
 * Setting <code>null</code> as transform for a glyph or the entire gylph vector
 * is equal to setting the identity transform.
 */
public class JadiceGlyphVector2 implements RenderElement {

  /**
   * The way the glyphs of this vector are rendered.
   */
  public enum RenderingMode {
    FILL_TEXT, STROKE_TEXT, STROKE_AND_FILL_TEXT, INVISIBLE
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(JadiceGlyphVector2.class);

  private final IFont font;

  private AffineTransform vectorTransform;

  private RenderingMode renderingMode;

  private final GlyphIDs codePoints;

  private final AffineTransform[] glyphTransforms;

  private final char[][] unicodeCharacters;

  /**
   * A {@link GlyphMetrics} cache. A <code>null</code> value indicates that the
   * value has not been fetched yet from the <code>Font</code>, {@link #getGlyphMetrics(int)}
   * lazily retrieves and updates the data on demand.
   */
  private GlyphMetrics[] glyphMetrics;

  /**
   * A union bounds cache. May be <code>null</code> if the bounds have not been
   * computed yet.
   *
   * @see #getVisualBounds()
   */
  private Rectangle2D visualBounds;

  /**
   * A logical (layout) bounds cache. May be <code>null</code> if the bounds
   * have not been computed yet.
   *
   * @see #getLogicalBounds()
   * @see #getGlyphLogicalBounds(int)
   */
  private Rectangle2D logicalBounds;

  /**
   * Constructor.
   * <p>
   * The constructor will compute the need size of the glyph transform array.
   *
   * @param unicodeCharacters
   *          the Unicode characters, may <emphasis>not</emphasis> be <code>null</code>
   */
  public JadiceGlyphVector2(final IFont font, final int[] glyphIDs, final char[][] unicodeCharacters) {
    this.font = font;

    int maxGlyphId = 0;
    for (int gid : glyphIDs) {
      if (gid > maxGlyphId) {
        maxGlyphId = gid;
      }
    }
    // IDs below 65535 fit in an unsigned 16-bit slot, so ShortGlyphIDs halves the memory. For
    // example, 40000 is stored as a short and read back as 40000. A maximum of 65535 or more uses
    // IntGlyphIDs. The maximum starts at 0, so an empty array also takes the short path.
    this.codePoints = maxGlyphId < Short.MAX_VALUE * 2 + 1 ? new ShortGlyphIDs(glyphIDs) : new IntGlyphIDs(glyphIDs);
    this.unicodeCharacters = unicodeCharacters;

    this.vectorTransform = new AffineTransform();
    // One slot per glyph, all null at first; a null slot counts as the identity transform.
    this.glyphTransforms = new AffineTransform[codePoints.getNumGlyphs()];
    if (glyphIDs.length == 0) {
      // An empty vector is still built; its bounds come out as an empty Rectangle at the origin.
      LOGGER.warn("A glyph vector of length 0 should be optimized away.");
    }
  }

  /**
   * Constructor.
   * <p>
   * The constructor will compute the need size of the glyph transform array.
   *
   * @param unicodeCharacters
   *          the Unicode characters, may <emphasis>not</emphasis> be <code>null</code>
   */
  public JadiceGlyphVector2(final IFont font, final int[] glyphIDs, final char[] unicodeCharacters) {
    this(font, glyphIDs, AbstractGlyphVector.wrapChars(unicodeCharacters));
  }

  /**
   * Returns the vector transformation. Should be <em>appended</em> on document
   * global transformations for calulcation of the device space.
   */
  public AffineTransform getVectorTransform() {
    return vectorTransform;
  }

  public void setVectorTransform(AffineTransform newVectorTransform) {
    vectorTransform = newVectorTransform;
    // The cached bounds depend on the vector transform, so they are cleared and rebuilt on the
    // next request.
    visualBounds = null;
    logicalBounds = null;
  }

  /**
   * Returns the rendering mode of this vector.
   */
  public RenderingMode getRenderingMode() {
    return renderingMode;
  }

  /**
   * Set rendering mode all glyphs of this vector.
   */
  public void setRenderingMode(RenderingMode mode) {
    this.renderingMode = mode;
  }

  /**
   * Returns the metrics of the glyph with index <code>i</code>. If a glyph
   * transform is set, advance and bounds are transformed by it.
   */
  public GlyphMetrics getGlyphMetrics(int i) {
    // The metrics array is allocated on first use; each slot is then filled once from the font and
    // reused.
    if (null == glyphMetrics) {
      glyphMetrics = new GlyphMetrics[getNumGlyphs()];
    }

    if (null == glyphMetrics[i]) {
      GlyphMetrics gm = font.getGlyphMetrics(codePoints.getGlyphID(i));
      AffineTransform transform = glyphTransforms != null ? glyphTransforms[i] : null;
      if (null != transform) {
        final float[] src = new float[2];
        src[0] = gm.getAdvanceX();
        src[1] = gm.getAdvanceY();
        // Transforms the advance in place, treating it as a single point.
        transform.transform(src, 0, src, 0, 1);
        // This flag is true only when the untransformed advance has a non-zero Y component.
        boolean useFontAdvance = gm.getAdvanceY() != 0.0f;
        Rectangle2D transformedBounds = AffineTransforms.createTransformedBounds2D(transform, gm.getBounds2D());
        // The GlyphMetrics constructor takes the type as a byte.
        byte type = (byte) gm.getType();
        gm = new GlyphMetrics(useFontAdvance, src[0], src[1], transformedBounds, type);
      }

      glyphMetrics[i] = gm;
    }

    return glyphMetrics[i];
  }

  /**
   * @return the number of glyphs in this <code>JadiceGlyphVector</code>.
   */
  public int getNumGlyphs() {
    return codePoints.getNumGlyphs();
  }

  public void setGlyphTransform(int glyphIndex, AffineTransform newTX) {
    glyphTransforms[glyphIndex] = newTX;
    if (null != glyphMetrics) {
      glyphMetrics[glyphIndex] = null;
    }
    // Both bounds caches include the per-glyph transforms, so they must be dropped here.
    visualBounds = null;
    logicalBounds = null;
  }

  public AffineTransform getGlyphTransform(int glyphIndex) {
    return glyphTransforms[glyphIndex];
  }

  public char[][] getUnicodeChars() {
    // This is a shallow copy: the outer array is new, but the per-glyph char arrays are shared.
    return this.unicodeCharacters.clone();
  }

  /**
   * Returns the union of the visual bounds of all glyphs.
   */
  public Rectangle2D getVisualBounds() {
    if (null == visualBounds) {
      if (codePoints.getNumGlyphs() == 0) {
        visualBounds = new Rectangle();
      } else {
        // The union is seeded with glyph 0 and the others are added, so at least one glyph is
        // required in this branch.
        visualBounds = getGlyphVisualBounds(0).getBounds2D();
        for (int i = 1; i < codePoints.getNumGlyphs(); i++) {
          visualBounds.add(getGlyphVisualBounds(i).getBounds2D());
        }
      }
    }

    // A copy is returned so callers can't alter the cached union.
    return (Rectangle2D) visualBounds.clone();
  }

  /**
   * Returns the union of the logical bounds of all glyphs.
   *
   * @see #getVisualBounds
   */
  public Rectangle2D getLogicalBounds() {
    if (null == logicalBounds) {
      if (codePoints.getNumGlyphs() == 0) {
        logicalBounds = new Rectangle();
      } else {
        logicalBounds = getGlyphLogicalBounds(0).getBounds2D();
        for (int i = 1; i < codePoints.getNumGlyphs(); i++) {
          logicalBounds.add(getGlyphLogicalBounds(i).getBounds2D());
        }
      }
    }

    return (Rectangle2D) logicalBounds.clone();
  }

  /**
   * Returns the logical (layout) bounding of the glyph. This is different to
   * the disercte side bearings.
   *
   * @see #getVisualBounds
   */
  public Shape getGlyphLogicalBounds(int index) {
    return getBounds2D(index, font.getGlyphLogicalBounds(codePoints.getGlyphID(index)));
  }

  /**
   * Returns the visual bounding box of the glyph.
   *
   * @see #getLogicalBounds
   */
  public Shape getGlyphVisualBounds(int index) {
    return getBounds2D(index, font.getGlyphVisualBounds(codePoints.getGlyphID(index)));
  }

  /**
   * Transforms a copy of the generic <code>shape</code> by applying the global
   * and local transforms and returns the <code>shape</code>'s bounds.
   *
   * @param index
   * @param shape
   *          a generic <code>Shape</code> that should be transformed and
   *          bounded
   * @return the device space bounds of the transformed shape.
   */
  private Shape getBounds2D(int index, Shape shape) {
    // The result is glyph x font x vector. A shape point is mapped by the vector transform first,
    // then the font transform, then the glyph transform.
    final AffineTransform globalFontTX = new AffineTransform();

    final AffineTransform fontTX = font.getTransform();
    // A null or identity transform is skipped, since both mean "no change".
    if (fontTX != null && !fontTX.isIdentity()) {
      globalFontTX.concatenate(fontTX);
    }

    final AffineTransform glyphTX = glyphTransforms[index];
    if (glyphTX != null && !glyphTX.isIdentity()) {
      globalFontTX.preConcatenate(glyphTX);
    }

    if (vectorTransform != null && !vectorTransform.isIdentity()) {
      globalFontTX.concatenate(vectorTransform);
    }

    return AffineTransforms.createTransformedBounds2D(globalFontTX, shape);
  }

  public int getGlyphID(int index) {
    return codePoints.getGlyphID(index);
  }

  public IFont getFont() {
    return font;
  }

  /**
   * @return the visual bounding box of this glyph vector.
   * @see #getVisualBounds()
   */
  @Override
  public Rectangle2D getBoundingBox() {
    return getVisualBounds();
  }
}
