package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.util.base.AffineTransforms;

import java.awt.Rectangle;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This class is the internal representation to store a Glyphvector which is
 * holding RenderElements. To satisfy the AWT-API a lot of additional functions
 * are necessary like the calculation of VisualBounds and the injection methods
 * for the RenderingStructure.
 */
public class RenderElementGlyphVector extends AbstractGlyphVector {

  /**
   * The array of RenderElements to be rendered via this GlyphVector.
   */
  protected final RenderElement[] glyphs;

  /**
   * The {@link GlyphMetrics} of the glyphs, one per glyph.
   */
  protected final GlyphMetrics[] metrics;

  /**
   * The array of glyph positions.
   */
  protected Point2D[] positions;

  /**
   * The array of glyph Transforms of this GlyphVector.
   */
  protected AffineTransform[] transforms;

  /**
   * A logical (layout) bounds cache. May be <code>null</code> if the bounds
   * have not been computed yet.
   */
  protected Rectangle2D logicalBounds;

  /**
   * Each glyph is 'wrapped' in a container in order to apply its position. The
   * array is initialized lazily.
   *
   * @see #getTextRenderingStructure
   */
  protected volatile Container[] glyphContainer;

  /**
   * The <code>textRootContainer</code> is a container which holds all needed
   * glyph containers to return on a {@link #getTextRenderingStructure} call.
   */
  protected final Container textRootContainer = new Container();

  /**
   * The transformation of the font. This is the transformation between
   * font-space and user-space.
   */
  private final AffineTransform fontTransform;

  private final FontDescriptor fd;

  /**
   * The <code>unicodes</code> holds the Unicode character codes for the
   * characters given to construct this glyph vector. These unicodes correspond
   * to valid glyphs of this vector.
   */
  private final char[][] unicodes;

  /**
   * Constructor.
   *
   * @param metrics
   * @param glyphs
   * @param transform
   */
  public RenderElementGlyphVector(final RenderElement[] glyphs, final GlyphMetrics[] metrics, float posX, float posY, float scale, final AffineTransform transform, char[][] unicodes, FontDescriptor fd) {
    super(posX, posY);
    this.unicodes = unicodes;
    this.fd = fd;
    // The glyphs and metrics are parallel arrays, and a font transform is mandatory.
    if (glyphs.length != metrics.length) {
      throw new IllegalArgumentException("length of the glyphs and metrics array are not equal");
    }
    if (transform == null) {
      throw new IllegalArgumentException("FontTransform must not be null");
    }
    this.glyphs = glyphs;
    this.metrics = metrics;
    // A clone is stored so later changes to the caller's transform don't leak in.
    this.fontTransform = (AffineTransform) transform.clone();
    // The root container carries the vector's position; the glyph containers only add offsets
    // relative to it.
    this.textRootContainer.setTransformation(AffineTransform.getTranslateInstance(posX, posY));
  }

  public RenderElementGlyphVector(final RenderElement[] glyphs, final GlyphMetrics[] metrics, float posX, float posY, float scale, final AffineTransform transform, final char[] unicodes, FontDescriptor fd) {
    this(glyphs, metrics, posX, posY, scale, transform, wrapChars(unicodes), fd);
  }

  @Override
  public Point2D getGlyphPosition(final int glyphIndex) {
    if (positions == null) {
      initPositions();
    }
    return positions[glyphIndex];
  }

  @Override
  public void setGlyphPosition(final int glyphIndex, final Point2D newPos) {
    if (positions == null) {
      initPositions();
    }
    // A moved glyph invalidates the bounds and the containers. The root is emptied so the next
    // getTextRenderingStructure rebuilds it.
    this.logicalBounds = null;
    this.glyphContainer = null;
    if (textRootContainer.size() > 0) {
      textRootContainer.removeAll();
    }
    // Stored by reference; later changes to newPos affect this glyph.
    positions[glyphIndex] = newPos;
  }

  @Override
  public GlyphMetrics getGlyphMetrics(final int i) {
    return metrics[i];
  }

  @Override
  public int getNumGlyphs() {
    return glyphs == null ? 0 : glyphs.length;
  }

  @Override
  public void setGlyphTransform(final int glyphIndex, final AffineTransform newTX) {
    if (transforms == null) {
      // Allocated on the first set; a null slot means only the font transform applies.
      transforms = new AffineTransform[glyphs.length];
    }
    this.logicalBounds = null;
    this.glyphContainer = null;
    if (textRootContainer.size() > 0) {
      textRootContainer.removeAll();
    }
    // save a reference to the mutable non transient transform
    transforms[glyphIndex] = newTX;
  }

  @Override
  public AffineTransform getGlyphTransform(final int glyphIndex) {
    return transforms == null ? null : transforms[glyphIndex];
  }

  /**
   * (Re-)calculates the glyph num offsets.
   */
  private void initPositions() {
    logicalBounds = null;
    glyphContainer = null;

    float advance = 0;
    // Positions are running sums of advanceX along the baseline; for example, advances 5 and 7
    // give 0, 5 and 12.
    positions = new Point2D[glyphs.length];
    for (int i = 0; i < positions.length; i++) {
      positions[i] = new Point2D.Float(advance, 0);
      advance += metrics[i].getAdvanceX();
    }
  }

  /**
   * Initialize the glyph container array from the provided glyph transforms.
   */
  private void initGlyphContainers() {
    if (positions == null) {
      initPositions();
    }

    // The root is cleared so that a rebuild doesn't add duplicate glyph containers.
    textRootContainer.removeAll();
    final Container[] containers = new Container[glyphs.length];

    for (int i = 0; i < glyphs.length; i++) {
      final Point2D pos = positions[i];
      final AffineTransform finalTx = AffineTransform.getTranslateInstance(pos.getX(), pos.getY());
      // The result is translate x font x glyph: a glyph point is mapped by its own transform, then
      // the font transform, then moved to its position.
      finalTx.concatenate(fontTransform);
      if (transforms != null && transforms[i] != null) {
        // A copy is taken so the container is not affected by later changes to the stored
        // transform.
        finalTx.concatenate(new AffineTransform(transforms[i]));
      }
      // add the font transform to each glyph transform (this is the
      // conversion from font-space to user-space)

      final Container glyphContainer = new Container();
      glyphContainer.setTransformation(finalTx);
      glyphContainer.add(glyphs[i]);
      containers[i] = glyphContainer;
      textRootContainer.add(containers[i]);
    }
    // The array is published only after every container is built. The volatile field therefore
    // never exposes a partly built state to the unlocked check.
    this.glyphContainer = containers;
  }

  /**
   * Create the Container which holds all needed glyph containers to return on
   * a {@link #getTextRenderingStructure} call.
   *
   * @return rendering structure
   */
  public Container getTextRenderingStructure() {
    // Double-checked locking; it relies on glyphContainer being volatile.
    if (glyphContainer == null) {
      synchronized (this) {
        if (glyphContainer == null) {
          initGlyphContainers();
        }
      }
    }
    return textRootContainer;
  }

  /**
   * @return the visual bounding box of this glyph vector.
   */
  @Override
  public Rectangle2D getVisualBounds() {
    // The bounds are computed relative to the vector, then moved by its position.
    Rectangle2D untrBounds = getBoundingBoxUntranslated();
    // translate them to their final positions
    return new Rectangle2D.Double(untrBounds.getX() + getPosX(), untrBounds.getY() + getPosY(), untrBounds.getWidth(), untrBounds.getHeight());
  }

  @Override
  protected Rectangle2D getBoundingBoxUntranslated() {
    // Clearing the cache first means the bounds are recomputed on every call.
    logicalBounds = null;
    if (logicalBounds == null) {
      logicalBounds = null;
      if (positions == null) {
        initPositions();
      }
      Rectangle2D result = null;

      for (int i = 0; i < glyphs.length; i++) {
        Rectangle2D r = glyphs[i].getBoundingBox();
        Point2D glyphPos = getGlyphPosition(i);

        AffineTransform tx = null;
        if (transforms != null && transforms[i] != null) {
          tx = new AffineTransform(fontTransform);
          tx.concatenate(transforms[i]);
        } else {
          tx = fontTransform;
        }
        // The glyph's own box is mapped by the font transform, combined with the glyph transform
        // when one is set.
        r = AffineTransforms.createTransformedBounds2D(tx, r);

        if (result != null) {
          // have a residual bounding box

          r = new Rectangle2D.Double(getGlyphPosition(i).getX() + r.getX(), r.getY(), r.getWidth(), r.getHeight());
          // Only the x offset of the glyph position is added; the union accumulates into result.
          Rectangle2D.union(result, r, result);
        } else {
          result = new Rectangle2D.Double(glyphPos.getX() + r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }
      }
      if (null == result) { // no glyphs
        // With no glyphs, the result is an empty Rectangle at the origin.
        result = new Rectangle();
      }
      logicalBounds = result;
    }
    return logicalBounds;
  }

  @Override
  public char[][] getUnicodeChars() {
    return this.unicodes;
  }

  @Override
  public Rectangle2D getGlyphLogicalBounds(final int index) {
    // Builds the containers if needed, so glyphContainer is non-null below.
    getTextRenderingStructure();
    final Rectangle2D r = glyphContainer[index].getBoundingBox();
    final Point2D glyphPos = getGlyphPosition(index);
    return new Rectangle2D.Float((float) (glyphPos.getX() + r.getX()), (float) (glyphPos.getY() + r.getY()), (float) r.getWidth(), (float) r.getHeight());
  }

  @Override
  public Rectangle2D getGlyphVisualBounds(final int index) {
    // This vector has no separate visual bounds; the logical bounds are used for both.
    return getGlyphLogicalBounds(index);
  }

  public FontDescriptor getFontDescriptor() {
    return fd;
  }
}
