/*
 * Computes a page's size in a requested unit or in device pixels, and finds the format that loaded
 * the segment on one of its layers. getRenderedSize builds on getScaledSize and swaps the axes for
 * quarter-turn rotations. getBaseFormat walks from page to segment to source format and throws
 * NullPointerException when a checked link is null.
 */
package com.belsatro.jadice.document;

import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.FloatDimension;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;

/**
 * This class holds basic methods like getSize() etc.
 */
public class Pages {
  /**
   * Private, so the class is used only through its static methods.
   */
  private Pages() {}

  public static Dimension2D getSize(final Page page, final Unit unit) {
    final Dimension2D s = page.getSize();
    return new FloatDimension(
      unit.convertFrom(Unit.JadiceDocumentUnit, s.getWidth()),
      unit.convertFrom(Unit.JadiceDocumentUnit, s.getHeight()));
  }

  public static Dimension getRenderedSize(final Page p,
      final RenderControls renderControls) {
    final Dimension scaledSize = getScaledSize(p, renderControls);
    final BaseRenderSettings baseRenderSettings = renderControls
        .getBaseRenderSettings();
    // A quarter-turn swaps the axes, so a scaled 200x300 page renders as 300x200; the other
    // rotations keep the scaled size.
    if (baseRenderSettings.getRotation() == BaseRenderSettings.Rotation.ROT_090
        || baseRenderSettings.getRotation() == BaseRenderSettings.Rotation.ROT_270)
      return new Dimension(scaledSize.height, scaledSize.width);
    return scaledSize;
  }

  public static Dimension getScaledSize(final Page p,
      final RenderControls renderControls) {
    if (p == null)
      throw new NullPointerException(
        "Could not calculate size: Page must not be null.");

    if (renderControls == null)
      throw new NullPointerException(
        "Could not calculate size: RenderControls must not be null.");

    final Dimension2D size = p.getSize();

    // The pixel scale is the device resolution over the document base resolution, times the zoom.
    final BaseRenderSettings baseRenderSettings = renderControls
        .getBaseRenderSettings();
    // scale factor from document units to device pixels
    final double s = baseRenderSettings.getDeviceResolution()
        * baseRenderSettings.getZoom() / Document.BASE_RESOLUTION;

    // For example, a device at twice the base resolution with zoom 1.5 gives s = 3, so a width of
    // 100.4 units rounds 301.2 to 301 pixels.
    final int w = (int) Math.round(s * size.getWidth());
    final int h = (int) Math.round(s * size.getHeight());
    return new Dimension(w, h);
  }

  public static Format getBaseFormat(final Page page) {
    // Delegates with the base layer, DocumentLayer.DEFAULT.
    return getBaseFormat(page, DocumentLayer.DEFAULT);
  }

  public static Format getBaseFormat(final Page page,
      final DocumentLayer documentLayer) {
    if (page == null)
      throw new NullPointerException(
        "Could not retrieve base format: Page must not be null.");

    if (documentLayer == null)
      throw new NullPointerException(
        "Could not retrieve base format: No valid document layer.");

    final PageSegment pageSegment = page.getPageSegment(documentLayer);

    if (pageSegment == null)
      throw new NullPointerException(
        "Could not retrieve base format: No page segment positioned at given layer.");

    final Format format = pageSegment.getSource().getFormat();

    if (format == null)
      throw new NullPointerException(
        "Could not retrieve base format: Page segments format not defined.");

    return format;
  }
}
