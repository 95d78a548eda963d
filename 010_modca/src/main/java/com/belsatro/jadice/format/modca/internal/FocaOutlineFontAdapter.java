/*
 * Renders a run of codepoints with an outline font. createGlyphVector gets the glyph vector from
 * the inherited createAbstractGlyphVector, lays it out with adjustGlyphWidths, adds it to the
 * holder at 72 dpi, and can then draw an underscore. adjustGlyphWidths keeps two running widths
 * per glyph, both built from the FOCA A, B and C spaces. inlineWidth is in document units and
 * advances the holder's inline position; scaledInlineWidth is in the vector's 72-dpi units and
 * places the glyphs. For fonts rotated by 90 or 270 degrees, the glyph positions are corrected
 * afterwards using bounds taken from a second glyph vector.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class FocaOutlineFontAdapter extends FocaFontAdapter {
  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(FocaOutlineFontAdapter.class);

  @Override
  public void createGlyphVector(PtocaInfoHolder holder, char[] codepoints)
      throws JadiceException {
    PtocaFont font = holder.getFont();

    if (LOG.isDebugEnabled()) {
      LOG.debug(printDebugOutput(font, codepoints));
    }

    // Read before adjustGlyphWidths moves the inline position; the second getBaseline call below
    // comes after that move, so the underscore is given the run's start and its end.
    Point2D oldPosition = holder.getBaseline();

    AbstractGlyphVector glyphVector = this.createAbstractGlyphVector(holder,
        codepoints);
    adjustGlyphWidths(glyphVector, holder, codepoints);

    // The vector's coordinates are in 72-dpi units. That is why adjustGlyphWidths divides document
    // widths by pageResolution / 72.
    holder.addRenderElement(glyphVector, 72f);

    if (holder.isUseUnderscore()) {
      // baseline + font specific underscore position
      float underscorePosition = font.getUnderscorePosition() * fontToDocument(holder);
      float underscoreWidth    = font.getUnderscoreWidth() * fontToDocument(holder);
      createUnderscore(holder, oldPosition, holder.getBaseline(), underscorePosition, underscoreWidth);
    }
  }

  /**
   * Positions and scales the glyphs of the vector according to the font
   * metrics and advances the inline position.
   */
  protected void adjustGlyphWidths(AbstractGlyphVector glyphVector, PtocaInfoHolder holder, char[] codepoints) {

    FocaFont font = (FocaFont)holder.getFont();
    boolean outlineFont = font.isOutlineFont();
    int rotation = font.getRotation();
    
    // Converts document units to the vector's 72-dpi units. At a page resolution of 300, sf =
    // 0.24, so an advance of 100 becomes 24.
    float sf = 1f / (holder.getPageResolution() / 72f);
    // With a metric resolution of 1000 this is fontHeight * pageResolution / 72000, for example
    // 240 * 240 / 72000 = 0.8. Otherwise it is pageResolution / metricResolution.
    float fontToDocument = fontToDocument(holder);

    float inlineWidth = 0;
    float scaledInlineWidth = 0;
    float minimumScaleFactor = .925f;

    if (outlineFont) {
      // we have an outline font, so switch scaling off at all
      minimumScaleFactor = 1f;
    }

    /*
     * For non-outline fonts: glyphs narrower than their advance are centered;
     * for wider glyphs, if the ratio advance / width is below the factor the
     * glyph is scaled by that ratio, otherwise it is shifted back by the
     * overflow.
     */
    for (int i = 0; i < codepoints.length; i++) {
      char codepoint = codepoints[i];
      // Falls back to the default character's metrics. If those are missing too, the glyph keeps
      // the position and transform it was created with and adds no width.
      FontIndex metrics = getCharacterMetrics(holder, codepoint);

      if (metrics == null) {
        LOG.warn(ModcaLogMessages.MISSING_FONT_METRICS, new Object[] {
            "0x" + Integer.toHexString(codepoint), font.getCharacterSetName(),
            font.getCodepageName() });
        continue;
      }

      float aSpace = 0;
      float bSpace = 0;
      float cSpace = 0;
      boolean spaceCharacter = false;

      if (codepoint == font.getSpaceCharacterCodepoint()) {
        // Special case: the space character
        spaceCharacter = true;
        // The holder's increment is used as it is, without fontToDocument, while the font's
        // increment is converted.
        if (holder.getSpaceIncrement() != 0) {
          // given space increment has precedence over font global values
          bSpace = holder.getSpaceIncrement();
        } else if (font.getSpaceIncrement() != 0) {
          bSpace = font.getSpaceIncrement() * fontToDocument;
        } else {
          // font index values relative to the baseline
          aSpace = metrics.aSpace * fontToDocument;
          bSpace = metrics.bSpace * fontToDocument;
          cSpace = metrics.cSpace * fontToDocument;
        }
      } else {
        // font index values relative to the baseline
        aSpace = metrics.aSpace * fontToDocument;
        bSpace = metrics.bSpace * fontToDocument;
        cSpace = metrics.cSpace * fontToDocument;
      }

      // inlineWidth stays in document units for moving the holder; scaledWidth is the same advance
      // in 72-dpi units.
      inlineWidth += (aSpace + bSpace + cSpace);

      float scaledWidth = (aSpace + bSpace + cSpace) * sf;

      Point2D pos = glyphVector.getGlyphPosition(i);
      double glyphWidth = 0;

      // For 90 and 270 degrees, the visual height is the glyph's extent along the rotated line.
      // Any other rotation value leaves glyphWidth at 0, so a non-outline glyph is centered at
      // half its advance.
      switch (rotation) {
      case 0:
      case MODCAConstants.ROTATION_180:
        // horizontal glyphs: width of the logical bounds
        Rectangle2D bounds = glyphVector.getGlyphLogicalBounds(i).getBounds2D();
        glyphWidth = bounds.getWidth();
        break;

      case MODCAConstants.ROTATION_090:
      case MODCAConstants.ROTATION_270:
        bounds = glyphVector.getGlyphVisualBounds(i).getBounds2D();
        glyphWidth = bounds.getHeight();
        break;
      }

      double scale = 1f;
      double translate = 0;

      // Worked cases with scaledWidth 10. A glyphWidth of 8 gives translate 1. A glyphWidth of 12
      // gives ratio 0.83, which is below 0.925, so scale is 0.83. A glyphWidth of 10.5 gives ratio
      // 0.95, so translate is -0.5. Outline fonts skip this block and keep scale 1 and translate
      // 0.
      if (!outlineFont) {
        if (glyphWidth < scaledWidth) {
          // center the glyph within its advance
          translate = (scaledWidth - glyphWidth) / 2f;
        } else {
          double ratio = scaledWidth / glyphWidth;
          if (ratio < minimumScaleFactor) {
            scale = ratio;
          } else {
            translate -= (glyphWidth - scaledWidth);
          }
        }
      }

      // Under 180-degree rotation the glyph is placed at the far end of its advance, because it is
      // drawn towards smaller x.
      if (rotation == MODCAConstants.ROTATION_180) {
        pos.setLocation(scaledInlineWidth + translate + scaledWidth, 0);
      } else {
        pos.setLocation(scaledInlineWidth + translate, 0);
      }

      glyphVector.setGlyphPosition(i, pos);
      // Only x is scaled, so a squeezed glyph keeps its height.
      glyphVector.setGlyphTransform(i, AffineTransform.getScaleInstance(scale,
          1f));
      scaledInlineWidth += scaledWidth;

      // Spaces get no SIA. The same amount goes into both accumulators, multiplied by sf for the
      // 72-dpi one.
      if (holder.getSIA() != 0 && !spaceCharacter) {
        // Add the SIA intercharacter space 'on top' of the font widths.
        scaledInlineWidth = applySIA(holder, codepoints, i, scaledInlineWidth, holder.getSIA() * sf);
        inlineWidth       = applySIA(holder, codepoints, i, inlineWidth     , holder.getSIA());
      }
    }

    // adjust the glyph positions for vertical fonts
    switch (font.getRotation()) {
    // Builds a second glyph vector from the decoded characters, scaled by the vertical font size
    // with y flipped. It is used only to read each glyph's logical bounds and is never added to
    // the holder. Each position moves back in x by the bound's height plus its y, and down by half
    // its width.
    case MODCAConstants.ROTATION_090: {
      char[] bytes = decodeCodepoints(holder, codepoints);
      float vfs = holder.getFont().getVerticalFontSize();
      JadiceGlyphVector vGlyphVector = new JadiceGlyphVector(0, 0, holder.getFont().getFont(), new String(bytes));
      vGlyphVector.setTransform(AffineTransform.getScaleInstance(vfs, -vfs));

      for (int i = 0, n = glyphVector.getNumGlyphs(); i < n; i++) {

        Rectangle2D visualBounds = vGlyphVector.getGlyphLogicalBounds(i).getBounds2D();
        Point2D pos = glyphVector.getGlyphPosition(i);
        pos.setLocation(pos.getX() - (visualBounds.getHeight() + visualBounds.getY()), pos.getY() - visualBounds.getWidth() / 2.0);
        glyphVector.setGlyphPosition(i, pos);
      }
      break;
    }

    // Same approach as the 90-degree case, but x moves by half the bound's y and y moves up by
    // half the bound's width.
    case MODCAConstants.ROTATION_270: {
      char[] bytes = decodeCodepoints(holder, codepoints);
      float vfs = holder.getFont().getVerticalFontSize();
      JadiceGlyphVector vGlyphVector = new JadiceGlyphVector(0, 0, holder.getFont().getFont(), new String(bytes));
      vGlyphVector.setTransform(AffineTransform.getScaleInstance(vfs, -vfs));

      for (int i = 0, n = glyphVector.getNumGlyphs(); i < n; i++) {

        Rectangle2D visualBounds = vGlyphVector.getGlyphLogicalBounds(i).getBounds2D();
        Point2D pos = glyphVector.getGlyphPosition(i);
        pos.setLocation(pos.getX() - visualBounds.getY() / 2.0, pos.getY() + visualBounds.getWidth() / 2.0);
        glyphVector.setGlyphPosition(i, pos);
      }
      break;
    }
    }

    // Advances by the document-unit total, which includes SIA and nothing for glyphs skipped for
    // missing metrics.
    holder.moveInlinePosition(inlineWidth);
  }
}
