package com.belsatro.jadice.document.internal.model;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

/**
 * A text drawn in translucent gray along the diagonal of a page, over the page's content.
 */
public class WatermarkRenderRoot implements RenderRoot {
  private final Rectangle2D bounds;
  private final Container rendering = new Container();

  /**
   * @param pageSize the size of the page in page units
   * @param text the text to show; with <code>null</code> or an empty text the root is empty
   */
  public WatermarkRenderRoot(Dimension2D pageSize, String text) {
    final double w = pageSize.getWidth();
    final double h = pageSize.getHeight();
    bounds = new Rectangle2D.Double(0, 0, w, h);

    if (null != text && text.length() > 0) {
      final GlyphVector gv =
          new Font(Font.SANS_SERIF, Font.BOLD, 100).createGlyphVector(new FontRenderContext(null, true, true), text);
      final Rectangle2D textBounds = gv.getVisualBounds();

      // the text runs from the lower left to the upper right corner and spans most of the diagonal
      final double scale =
          Math.min(0.8 * Math.hypot(w, h) / textBounds.getWidth(), 0.25 * Math.min(w, h) / textBounds.getHeight());
      final AffineTransform tx = AffineTransform.getTranslateInstance(w / 2, h / 2);
      tx.rotate(-Math.atan2(h, w));
      tx.scale(scale, scale);
      tx.translate(-textBounds.getCenterX(), -textBounds.getCenterY());

      rendering.setNonStrokingPaint(Color.create_sRGBA(128, 128, 128, 96));
      rendering.add(new AWTShape(tx.createTransformedShape(gv.getOutline())));
    }
  }

  @Override
  public RenderElement createRendering() {
    return rendering;
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public Rectangle2D getBounds() {
    return bounds;
  }
}
