/*
 * Glyph vector for MO:DCA text that carries a size figure and may hold a prebuilt container. When
 * present, that container serves as the text rendering structure and supplies the visual bounds.
 * Without it, both come from the superclass.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.font.RenderElementGlyphVector;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

class ModcaRenderElementGlyphVector extends RenderElementGlyphVector implements DataSize {

  private static final QualifiedLogger log = LoggerFactory
      .getQualifiedLogger(ModcaRenderElementGlyphVector.class);

  /**
   * Null means both overrides fall back to the superclass.
   */
  private Container textRenderingStructure = null;
  private int dataSize = 0;

  ModcaRenderElementGlyphVector(
      final Container textRenderingStructure,
      final RenderElement[] glyphs,
      final GlyphMetrics[] glyphMetrics,
      final float xOffset,
      final float yOffset,
      final float spacing,
      final AffineTransform transform,
      final char[][] chars,
      final com.belsatro.jadice.document.internal.model.font.FontDescriptor descriptor,
      final int dataSize) {
    super(glyphs, glyphMetrics, xOffset, yOffset, spacing, transform, chars, descriptor);

    this.textRenderingStructure = textRenderingStructure;
    this.dataSize = dataSize;

  }

  ModcaRenderElementGlyphVector(
      final Container textRenderingStructure,
      final RenderElement[] glyphs,
      final GlyphMetrics[] glyphMetrics,
      final float xOffset,
      final float yOffset,
      final float spacing,
      final AffineTransform transform,
      final char[] chars,
      final com.belsatro.jadice.document.internal.model.font.FontDescriptor descriptor,
      final int dataSize) {
    this(textRenderingStructure, glyphs, glyphMetrics, xOffset, yOffset, spacing, transform,
        wrapChars(chars), descriptor, dataSize);
  }

  @Override
  public Container getTextRenderingStructure() {
    if (textRenderingStructure != null) {
      if (log.isDebugEnabled()) {
        log.debug("Merged raster glyph used");
      }
      return textRenderingStructure;
    }

    return super.getTextRenderingStructure();
  }

  @Override
  public Rectangle2D getVisualBounds() {
    if (textRenderingStructure != null) {
      // A copy is returned, so callers cannot change the container's own box.
      return (Rectangle2D) (textRenderingStructure.getBoundingBox().clone());
    }
    return super.getVisualBounds();
  }

  /**
   * Returns the data size.
   *
   * @return the datasize
   * @see com.belsatro.jadice.format.modca.internal.DataSize#getDataSize()
   */
  @Override
  public int getDataSize() {
    // The value given at construction; nothing here changes it.
    return dataSize;
  }

}
