package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.geom.AffineTransform;

public abstract class FocaFontAdapter extends PtocaFontAdapter {

  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(FocaFontAdapter.class);

  /**
   * Falls back to the font's default character when a code point has no metrics. The result can
   * still be null, so callers must handle that.
   */
  protected FontIndex getCharacterMetrics(PtocaInfoHolder holder, char codepoint) {
    FocaFont font = (FocaFont)holder.getFont();
    // A char is already within 0..0xFFFF, so the mask only widens it to int.
    int ucs = 0xFFFF & codepoint;

    String characterID = font.getCharacterID(ucs);
    FontIndex metrics = font.getCharacterMetrics(characterID);

    if (metrics == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No metrics found for code point [" + (0xFF & codepoint) + "]");
      }
      metrics = font.getCharacterMetrics(font.getDefaultCharacterID());
      if (LOG.isDebugEnabled()) {
        LOG.debug("No metrics found for default character id ["
            + font.getDefaultCharacterID() + "]");
      }
    }
    return metrics;
  }

  /**
   * Computes the scale factor to be used to map between design units of
   * the font and document resolution
   * 
   * @param holder
   *          the PtocaInfoHolder
   * @return the font to document scale
   */
  protected float fontToDocument(PtocaInfoHolder holder) {
    FocaFont font = (FocaFont)holder.getFont();
    // The font to document factor
    float fontToDocument = font.getMetricResolution();
    // Example: font height 240 at page resolution 300 gives 240 × 300 / 72000 = 1.0, which is (240
    // / 1000) × (300 / 72).
    if (fontToDocument == 1000f) {
      // we have character increments
      fontToDocument = font.getFontHeight() * holder.getPageResolution()
          / 72000f;
    } else {
      // Example: metric resolution 1440 at page resolution 240 gives 240 / 1440 ≈ 0.167.
      fontToDocument = holder.getPageResolution() / fontToDocument;
    }
    return fontToDocument;
  }

  @Override
  protected AffineTransform getFontTransformation(PtocaInfoHolder holder) {

    PtocaFont ptocaFont = holder.getFont();

    AffineTransform rotation = new AffineTransform();

    int orientation = ptocaFont.getRotation();
    // Rotation codes not listed here reach default and get no rotation.
    switch (orientation) {
    case 0:
      // no rotation
      break;
    case MODCAConstants.ROTATION_090:
      // rotation by 90 degrees
      rotation.rotate(Math.PI / 2.0);
      break;
    case MODCAConstants.ROTATION_180:
      // rotation by 180 degrees
      rotation.rotate(Math.PI);
      break;
    case MODCAConstants.ROTATION_270:
      // rotation by 270 degrees
      rotation.rotate(-Math.PI / 2.0);
      break;
    default:
      break;
    }

    // concat the base transformation
    rotation.concatenate(super.getFontTransformation(holder));
    return rotation;
  }
}
