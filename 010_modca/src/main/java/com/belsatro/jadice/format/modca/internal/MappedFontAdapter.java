/*
 * Lays out a run of PTOCA characters as a glyph vector for a mapped font. createGlyphVector has
 * createAbstractGlyphVector place each glyph for the font's rotation, adds the result as a render
 * element, then underscores from the start position to the advanced one. Positions are worked out
 * in 1/72-inch units and converted back to page units through the page resolution when the inline
 * position is moved.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This implementation converts the character data of a {@link PtocaInfoHolder} into
 * {@link AbstractGlyphVector}s. This class also does the font mapping
 */
class MappedFontAdapter extends PtocaFontAdapter {
  private static final QualifiedLogger LOG =
    LoggerFactory.getQualifiedLogger(MappedFontAdapter.class);

  /**
   * @see com.belsatro.jadice.format.modca.internal.PtocaFontAdapter#createGlyphVector(PtocaInfoHolder, char[])
   */
  public void createGlyphVector(PtocaInfoHolder ptocaInfoHolder, char[] str)
    throws JadiceException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(printDebugOutput(ptocaInfoHolder.getFont(), str));
    }

    // Read before the glyph vector is built, because createAbstractGlyphVector moves the inline
    // position; the underscore spans from here to the baseline read afterwards.
    Point2D beginPos = ptocaInfoHolder.getBaseline();
    AbstractGlyphVector agv =
      createAbstractGlyphVector(ptocaInfoHolder, str);

    ptocaInfoHolder.addRenderElement(agv, 72f);

    createUnderscore(
      ptocaInfoHolder,
      beginPos, ptocaInfoHolder.getBaseline(),
      0f, 1f);
  }

  /**
   * A rotation of 90 or 270 turns by a quarter turn in opposite directions and 180 by a half turn;
   * any other value leaves the transform unrotated. The superclass transform is concatenated after
   * the rotation, so glyph coordinates get it first and the rotation second.
   */
  protected AffineTransform getFontTransformation(PtocaInfoHolder ptocaInfoHolder) {
    AffineTransform transform = new AffineTransform();
    switch (ptocaInfoHolder.getFont().getRotation()) {
      case MODCAConstants.ROTATION_090:
      case MODCAConstants.ROTATION_270: {
        // 11520 = C'2D00' = 90° Rotation, left side down
        // 34560 = C'8700' = 270° Rotation, right side down
        transform.rotate(Math.PI*0.5*(ptocaInfoHolder.getFont().getRotation() == MODCAConstants.ROTATION_090 ? 1 : -1));
      } break;
      case MODCAConstants.ROTATION_180: {
        // C'5A00' = 180° Rotation, reverse print, upside down
        transform.rotate(Math.PI);
      } break;
    }
    transform.concatenate(super.getFontTransformation(ptocaInfoHolder));
    return transform;
  }

  /**
   * @see com.belsatro.jadice.format.modca.internal.PtocaFontAdapter#createAbstractGlyphVector(PtocaInfoHolder, char[])
   */
  protected AbstractGlyphVector createAbstractGlyphVector(
    PtocaInfoHolder ptocaInfoHolder,
    char[] str) {

    AbstractGlyphVector agv = super.createAbstractGlyphVector(ptocaInfoHolder, str);
    // At a page resolution of 240, factor is 240/72 ≈ 3.33 and factorInv is 0.3, so a space
    // increment of 30 page units becomes 9 points; posDiff collects the run's advance in points.
    float factor = ptocaInfoHolder.getPageResolution() / 72f;
    float factorInv = 1f / factor;
    float posDiff = 0f;
    int rotMode = ptocaInfoHolder.getFont().getRotation();
    if (rotMode == 0 || rotMode == MODCAConstants.ROTATION_180) {
      // 0 = C'0000' = 0° Rotation
      // 23040 = C'5A00' = 180° Rotation, reverse print, upside down
      float advance = 0f;
      boolean containsSpaces = false;
      for (int n = 0; n < str.length; n++) {
        advance = 0f;
        // A space gets the explicit increment only when one is set; with an increment of 0 it is
        // measured like any other glyph.
        if (ptocaInfoHolder.getSpaceIncrement() != 0
          && str[n] == ptocaInfoHolder.getFont().getSpaceCharacterCodepoint()) {
          containsSpaces = true;
          advance = ptocaInfoHolder.getSpaceIncrement() * factorInv;
        } else {
          advance =
            agv.getGlyphMetrics(n).getAdvance() * ptocaInfoHolder.getFont().getVerticalFontSize();
        }

        Point2D glyphPos = agv.getGlyphPosition(n);
        // At 0° the glyph origin sits at the running position; a glyph turned by 180° extends left
        // of its origin, so the origin goes to the right end of its cell.
        if (rotMode == 0) {
          glyphPos.setLocation(posDiff, glyphPos.getY());
        } else {
          /*
           * Rotation is <figurative>C'5A00'</figurative> (Rotate characters for a vertical baseline layout
           * 180 degrees. Rotate the image area base line for vertical inline layout 180 degrees)
           */
          glyphPos.setLocation(posDiff + advance, glyphPos.getY());
        }
        agv.setGlyphPosition(n, glyphPos);
        posDiff += advance;

        // SIA is added only until the first space that used the space increment; containsSpaces
        // never resets within the run, and applySIA returns the new running position.
        if (ptocaInfoHolder.getSIA() != 0 && !containsSpaces) {
          posDiff =
            applySIA(
              ptocaInfoHolder,
              str,
              n,
              posDiff,
              ptocaInfoHolder.getSIA() * factorInv);
        }

      }

    } else if (rotMode == MODCAConstants.ROTATION_090 || rotMode == MODCAConstants.ROTATION_270) {
      // 11520 = C'2D00' = 90° Rotation, left side down
      // 34560 = C'8700' = 270° Rotation, right side down

      for (int n = 0; n < agv.getNumGlyphs(); n++) {
        Point2D glyphPos = agv.getGlyphPosition(n);
        // In rotated layout the running position is added to the glyph's x and y is forced to 0.
        glyphPos.setLocation(glyphPos.getX() + posDiff, 0d);
        agv.setGlyphPosition(n, glyphPos);

        if (ptocaInfoHolder.getSpaceIncrement() != 0
          && str[n] == ptocaInfoHolder.getFont().getSpaceCharacterCodepoint()) {
          posDiff += ptocaInfoHolder.getSpaceIncrement() * factorInv;
        } else {
          Rectangle2D r = agv.getGlyphLogicalBounds(n).getBounds2D();
          // A non-space glyph whose logical bounds are 20 units tall advances the position by 15.
          posDiff += r.getHeight() * 0.75d; // look pretty around
        }
      }

      // adjust position to look pretty around
      if (rotMode == MODCAConstants.ROTATION_090) {
        // 90 degrees(?!)
        for (int n = 0; n < agv.getNumGlyphs(); n++) {
          Rectangle2D vis = agv.getGlyphVisualBounds(n).getBounds2D();
          Rectangle2D log = agv.getGlyphLogicalBounds(n).getBounds2D();
          GlyphMetrics gm = agv.getGlyphMetrics(n);

          Point2D glyphPos = agv.getGlyphPosition(n);
          // Shifts each glyph back by a third of its logical height and by half of its visual
          // width plus left side bearing; the 270° loop applies the same offsets with the opposite
          // signs.
          glyphPos.setLocation(
            glyphPos.getX() - log.getHeight() * 0.33f,
            glyphPos.getY() - (vis.getWidth() + gm.getLSB()) * 0.5d);
          agv.setGlyphPosition(n, glyphPos);
        }

      } else if (rotMode == MODCAConstants.ROTATION_270) {
        // 270 degrees(?!)
        for (int n = 0; n < agv.getNumGlyphs(); n++) {
          Rectangle2D vis = agv.getGlyphVisualBounds(n).getBounds2D();
          Rectangle2D log = agv.getGlyphLogicalBounds(n).getBounds2D();
          GlyphMetrics gm = agv.getGlyphMetrics(n);

          Point2D glyphPos = agv.getGlyphPosition(n);
          glyphPos.setLocation(
            glyphPos.getX() + log.getHeight() * 0.33f,
            glyphPos.getY() + (vis.getWidth() + gm.getLSB()) * 0.5d);
          agv.setGlyphPosition(n, glyphPos);
        }

      }
    }

    // The FontSize is only vertical
    ptocaInfoHolder.moveInlinePosition(posDiff * factor);

    return agv;
  }
}
