/*
 * Represents a run of glyphs given as outline shapes with metrics. The constructor freezes the
 * glyph specs, builds one glyph-to-user-space transform from an optional transform and a scale,
 * and lays the glyphs out left to right by their x advances. getOutline joins the transformed
 * outlines into one path, which is cached until a glyph position changes, and the bounding box is
 * taken from that path. Per-glyph transforms are not supported: setting one does nothing and
 * reading one yields the identity.
 */
package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.collections.FrozenList;

import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

public class OutlineGlyphVector extends AbstractGlyphVector {
  /**
   * Immutable description of one glyph; glyphId is -1 when the two-argument constructor is used.
   */
  public final static class OutlineGlyphSpec {
    private final int glyphId; // the id of this glyph
    private final Shape outline;
    private final GlyphMetrics metics;

    public Shape getOutline() {
      return outline;
    }

    public GlyphMetrics getMetrics() {
      return metics;
    }

    public OutlineGlyphSpec(Shape outline, GlyphMetrics metrics) {
      this(-1, outline, metrics); // don't know the glyphId
    }

    public OutlineGlyphSpec(int glyphId, Shape outline, GlyphMetrics metrics) {
      super();
      this.glyphId = glyphId;
      this.outline = outline;
      this.metics = metrics;
    }

    public int getGlyphId() {
      return glyphId;
    }
  }

  /**
   * Each outline is mapped by the glyph transform first and then translated by its glyph position,
   * so positions stay in the units of the advance values and are not scaled. Glyphs without an
   * outline are skipped, and the path is cached until setGlyphPosition clears it.
   */
  public Shape getOutline() {
    if (outline == null) {
      GeneralPath p = new GeneralPath();

      for (int i = 0; i < glyphs.size(); i++) {
        OutlineGlyphSpec spec = glyphs.get(i);
        Point2D pos = positions[i];
        AffineTransform finalTx = AffineTransform.getTranslateInstance(pos.getX(), pos.getY());
        finalTx.concatenate(glyphTransform);
        if (spec.getOutline() != null) {
          p.append(AffineTransforms.createTransformedShape(finalTx, spec.getOutline()), false); // do not connect them via moveTo()
        }
      }
      outline = p;
    }

    return outline;
  }

  private final List<OutlineGlyphSpec> glyphs;

  private Shape outline;

  private final char[][] unicodeCharacters;

  /**
   * With this default and a scale of 12 the combined factor is 0.012, so a glyph-space x of 500
   * becomes 6 before the position offset.
   */
  private static final AffineTransform DEFAULT_TO_USERSPACE = AffineTransform.getScaleInstance(0.001, 0.001);

  private final AffineTransform glyphTransform; // the transformation from the glyphs to user space

  /**
   * The array of glyph positions.
   */
  private Point2D.Float[] positions;

  /**
   * Constructs a new <code>OutlineGlyphVector</code> from the supplied
   * parameters.
   */
  public OutlineGlyphVector(final float posX, final float posY, float scale, final List<OutlineGlyphSpec> glyphs, char[][] unicodeChars,
      AffineTransform transformationFromGlyphSpaceToUserSpace) {
    super(posX, posY);
    this.glyphs = new FrozenList(glyphs);
    this.unicodeCharacters = unicodeChars;

    AffineTransform tx = null;
    if (transformationFromGlyphSpaceToUserSpace != null) {
      // The caller's transform is copied so that appending the scale below leaves it unchanged.
      tx = new AffineTransform(transformationFromGlyphSpaceToUserSpace);
    } else {
      tx = new AffineTransform(DEFAULT_TO_USERSPACE);
    }
    // The scale is appended, so it acts on glyph coordinates before the base transform does.
    tx.scale(scale, scale);
    this.glyphTransform = tx;
    // Positions must exist before getOutline, getGlyphPosition or the bounds methods are used.
    layoutGlv();
    setTransform(RenderElement.IDENTITY_TRANSFORM);
  }

  /**
   * Constructor.
   */
  public OutlineGlyphVector(final float posX, final float posY, float scale, final List<OutlineGlyphSpec> glyphSpecs, final char[] codePoints,
      AffineTransform transformationFromGlyphSpaceToUserSpace) {
    this(posX, posY, scale, glyphSpecs, wrapChars(codePoints), transformationFromGlyphSpaceToUserSpace);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("OutlineGlyphVector [positions=");
    builder.append(Arrays.toString(positions));
    builder.append(", glyphs=");
    builder.append(glyphs);
    builder.append(", outline=");
    builder.append(outline);
    builder.append(", unicodeCharacters=");
    builder.append(Arrays.toString(unicodeCharacters));
    builder.append(", glyphTransform=");
    builder.append(glyphTransform);
    builder.append("]");
    return builder.toString();
  }

  @Override
  public GlyphMetrics getGlyphMetrics(int i) {
    return this.glyphs.get(i).getMetrics();
  }

  @Override
  public Point2D getGlyphPosition(final int glyphIndex) {
    return positions[glyphIndex];
  }

  @Override
  public AffineTransform getGlyphTransform(final int glyphIndex) {
    return RenderElement.IDENTITY_TRANSFORM;
  }

  public Shape getGlyphOutline(int i) {
    return this.glyphs.get(i).getOutline();
  }

  @Override
  public int getNumGlyphs() {
    return glyphs.size();
  }

  /**
   * @return the Unicode characters of this <code>OutlineGlyphVector</code>.
   */
  @Override
  public char[][] getUnicodeChars() {
    return this.unicodeCharacters;
  }

  @Override
  public void setGlyphPosition(final int glyphIndex, final Point2D pos) {
    // Coordinates are copied into the existing point instead of keeping pos, and the cached
    // outline is dropped so the next getOutline rebuilds it with the new position.
    this.positions[glyphIndex].setLocation(pos);
    this.outline = null;
  }

  @Override
  public void setGlyphTransform(final int glyphIndex, final AffineTransform newTX) {
    // do nothing
  }

  @Override
  protected Rectangle2D getBoundingBoxUntranslated() {
    return getOutline().getBounds2D();
  }

  private void layoutGlv() {
    // Pen positions add up the raw advances from the metrics: advances of 500 and 300 place three
    // glyphs at x 0, 500 and 800, all at y 0.
    float advance = 0;
    this.positions = new Point2D.Float[glyphs.size()];
    for (int i = 0; i < positions.length; i++) {
      positions[i] = new Point2D.Float(advance, 0);
      advance += glyphs.get(i).getMetrics().getAdvanceX();
    }
  }

  /**
   * Returns the "glyph codes" for each glyph in this <code>GlyphVector</code>.
   * The codes are given in the order of the glyphs traversal. The changes in
   * the array are not reflected in this vector.
   *
   * @return an array of glyph codes.
   */
  public int[] getGlyphCodes() {
    int[] codes = new int[glyphs.size()];
    for (int i = 0; i < codes.length; i++) {
      // Specs created without a glyph ID contribute -1 here.
      codes[i] = glyphs.get(i).getGlyphId();
    }
    return codes;
  }

  @Override
  public Shape getGlyphLogicalBounds(int index) {
    Point2D.Float glyphPos = positions[index];
    Rectangle2D rec = glyphs.get(index).getMetrics().getBounds2D();
    // Metric bounds are scaled by 0.01 and offset by the vector origin plus the glyph position:
    // with posX 10, glyph x 20 and bounds x 100, width 500, the result has x 31 and width 5.
    rec.setRect(getPosX() + glyphPos.x + (float) rec.getX() * 0.01f, getPosY() + glyphPos.y + (float) rec.getY() * 0.01f, rec.getWidth()
        * 0.01f, rec.getHeight() * 0.01f);
    return rec;
  }

  @Override
  public Shape getGlyphVisualBounds(final int index) {
    Shape glyphOutline = this.glyphs.get(index).getOutline();
    // These bounds stay in raw glyph space, with no position or glyph transform applied; a missing
    // outline yields an empty rectangle at the origin.
    return glyphOutline != null ? glyphOutline.getBounds2D() : new Rectangle2D.Float();
  }

}
