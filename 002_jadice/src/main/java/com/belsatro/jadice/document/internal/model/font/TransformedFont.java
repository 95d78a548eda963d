/*
 * Wraps another font and applies an extra affine transform to its glyph bounds, metrics and
 * reported transform, while descriptor, glyph names and glyph IDs pass straight through. The
 * constructor folds the wrapped font's own transform into the stored one, and glyph metrics are
 * computed once per glyph code and then cached.
 */
package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.collections.IntHashtable;

import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class TransformedFont implements IFont {
  private final IFont delegate;
  private final AffineTransform transform;
  private final IntHashtable<GlyphMetrics> metricsCache = new IntHashtable<GlyphMetrics>();

  public TransformedFont(IFont delegate, AffineTransform transform) {
    this.delegate = delegate;
    // A null transform means identity, and the argument is copied so later changes by the caller
    // do not affect this font.
    AffineTransform result = null != transform ? new AffineTransform(transform) : new AffineTransform();

    AffineTransform ft = delegate.getTransform();
    if(!ft.isIdentity()){
      // After concatenation, points pass through the wrapped font's transform first and then the
      // given one; an identity transform is skipped because it would change nothing.
      result.concatenate(ft);
    }

    this.transform = result;
  }

  @Override
  public FontDescriptor getDescriptor() {
    return this.delegate.getDescriptor();
  }

  @Override
  public Rectangle2D getGlyphLogicalBounds(int glyphCode) {
    return AffineTransforms.createTransformedBounds2D(this.transform,
                                                      this.delegate.getGlyphLogicalBounds(glyphCode));
  }

  @Override
  public Rectangle2D getGlyphVisualBounds(int glyphCode) {
    return AffineTransforms.createTransformedBounds2D(this.transform,
                                                      this.delegate.getGlyphVisualBounds(glyphCode));
  }

  @Override
  public GlyphMetrics getGlyphMetrics(int glyphCode) {
    GlyphMetrics _gm = this.metricsCache.get(glyphCode);

    if (null == _gm) {
      GlyphMetrics old = this.delegate.getGlyphMetrics(glyphCode);

      double[] src = new double[] { old.getAdvanceX(), old.getAdvanceY() };

      // Only the linear part acts on an advance: with scale 2 and translation (5,5), advance
      // (10,0) becomes (20,0).
      this.transform.deltaTransform(src, 0, src, 0, 1);

      _gm = new GlyphMetrics(old.getAdvanceX() == old.getAdvance(),
                             (float)src[0],
                             (float)src[1],
                             AffineTransforms.createTransformedBounds2D(this.transform, old.getBounds2D()),
                             (byte)old.getType());
      this.metricsCache.put(glyphCode, _gm);
    }

    return _gm;

  }

  @Override
  public AffineTransform getTransform() {
    // Returns a copy so callers cannot alter the stored transform.
    return new AffineTransform(this.transform);
  }

  @Override
  public String getGlyphName(int glyphCode) {
    return this.delegate.getGlyphName(glyphCode);
  }

  @Override
  public int[] getGlyphIDs(String text) {
    return this.delegate.getGlyphIDs(text);
  }

}
