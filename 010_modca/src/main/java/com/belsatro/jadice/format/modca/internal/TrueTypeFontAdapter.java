/*
 * Lays out one run of PTOCA text in a TrueType font. The base class builds the glyph vector, and
 * this class repositions its glyphs by font rotation, space increment and intercharacter
 * adjustment, then advances the info holder's inline position by the run's width. Glyph positions
 * are in 1/72 units and the inline position is in page units, so two factors convert between them.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.font.GlyphMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Font adapter for TrueType fonts.
 */
class TrueTypeFontAdapter extends PtocaFontAdapter {

  private final static QualifiedLogger LOG = LoggerFactory
    .getQualifiedLogger(TrueTypeFontAdapter.class);

  @Override
  public void createGlyphVector(PtocaInfoHolder ptocaInfoHolder, char[] data)
  		throws JadiceException {
    
    if (LOG.isDebugEnabled()) {
      LOG.debug(printDebugOutput(ptocaInfoHolder.getFont(), data));
    }
  	
  	// The baseline is read first because building the vector moves the inline position. The
  	// underscore then spans from this start to the advanced baseline.
  	Point2D startPosition = ptocaInfoHolder.getBaseline();
    ptocaInfoHolder.addRenderElement(createAbstractGlyphVector(ptocaInfoHolder, data), 72f);
    createUnderscore(ptocaInfoHolder, startPosition, ptocaInfoHolder.getBaseline(), 0f, 1f);
  }

  @Override
  protected AbstractGlyphVector createAbstractGlyphVector(PtocaInfoHolder ptocaInfoHolder, char[] data) {
    
    JadiceGlyphVector result = (JadiceGlyphVector)super.createAbstractGlyphVector(ptocaInfoHolder, data);
    
    // Converts between page units and 1/72 units. For example, a page resolution of 240 gives 240
    // / 72 = 3.33 and the inverse 0.3.
    float scaleDevToDocCoords = ptocaInfoHolder.getPageResolution() / 72f;
    float scaleDocToDevCoords = 1 / scaleDevToDocCoords;

    int inlg = ptocaInfoHolder.getFont().getRotation();
    float offset = 0;

    // A nonzero space increment takes effect only for unrotated and ROTATION_180 text.
    // ROTATION_090 and ROTATION_270 text always goes through the else branch.
    if (ptocaInfoHolder.getSpaceIncrement() != 0 && (inlg == 0 || inlg == MODCAConstants.ROTATION_180)) {
      // In case of spaceIncrement we recalculate the position of every glyph of the vector
      for (int cnt = 0; cnt < data.length; cnt++) {
        float distance = 0;
        boolean isSpace = false;

        // A space advances by the space increment in 1/72 units, so an increment of 60 at
        // resolution 240 gives 60 * 0.3 = 18. Other glyphs advance by their font-unit advance
        // times the vertical font size.
        if (data[cnt] == ptocaInfoHolder.getFont().getSpaceCharacterCodepoint()) {
          isSpace = true;
          distance = scaleDocToDevCoords * ptocaInfoHolder.getSpaceIncrement();
        } else {
          // the glyph advance is scaled by the font size
          distance = result.getGlyphMetrics(cnt).getAdvance() * ptocaInfoHolder.getFont().getVerticalFontSize();
        }
        Point2D position = result.getGlyphPosition(cnt);
        if (inlg == 0) {
          position.setLocation(offset, position.getY());
        } else if (inlg == MODCAConstants.ROTATION_180) {
          // Under ROTATION_180 the glyph is placed at the far end of its own advance, offset +
          // distance, rather than at offset.
          position.setLocation(offset + distance, position.getY());
        }
        result.setGlyphPosition(cnt, position);
        offset += distance;
        // The intercharacter adjustment follows every glyph except spaces. applySIA returns the
        // new running offset.
        if (ptocaInfoHolder.getSIA() != 0 && !isSpace) {
          offset = applySIA(ptocaInfoHolder, data, cnt, offset, scaleDocToDevCoords * ptocaInfoHolder.getSIA());
        }
      }
    } else {
      // calculate the appropriate shift (offset) in X direction
      switch (inlg) {
      case 0:
      case MODCAConstants.ROTATION_180:
        offset = (float) result.getLogicalBounds().getWidth();
        break;
      case MODCAConstants.ROTATION_090:
      case MODCAConstants.ROTATION_270:
        // rotated lines advance by three quarters of each glyph's logical height
        for (int cnt = 0; cnt < result.getNumGlyphs(); cnt++) {
          Point2D position = result.getGlyphPosition(cnt);
          // Each rotated glyph moves by the height accumulated so far and its y is reset to 0.
          // This gives the y adjustment below a fixed starting point.
          position.setLocation(position.getX() + offset, 0);
          result.setGlyphPosition(cnt, position);
          offset = (float) (offset + result.getGlyphLogicalBounds(cnt).getBounds2D()
                                                              .getHeight() * 0.75);
        }
        break;
      default:
        break;
      }

      // adjust the glyph positions in Y direction
      switch (inlg) {

      // Under ROTATION_090 each glyph moves back by a third of its logical height and up by half
      // of its visual width plus left side bearing. ROTATION_270 applies the same amounts with
      // opposite signs.
      case MODCAConstants.ROTATION_090:
        for (int cnt = 0; cnt < result.getNumGlyphs(); cnt++) {
          Rectangle2D glyphVisualBounds = result.getGlyphVisualBounds(cnt)
                                                .getBounds2D();
          Rectangle2D glyphLogicalBounds = result.getGlyphLogicalBounds(cnt)
                                                 .getBounds2D();
          GlyphMetrics metrics = result.getGlyphMetrics(cnt);
          Point2D newPoint = result.getGlyphPosition(cnt);
          newPoint.setLocation(newPoint.getX()
                                   - 0.33f * glyphLogicalBounds.getHeight(),
                               newPoint.getY()
                                   - 0.5 * (glyphVisualBounds.getWidth() + metrics.getLSB()));
          result.setGlyphPosition(cnt, newPoint);
        }
        break;

      case MODCAConstants.ROTATION_270:
        for (int cnt = 0; cnt < result.getNumGlyphs(); cnt++) {
          Rectangle2D glyphVisualBounds = result.getGlyphVisualBounds(cnt)
                                                .getBounds2D();
          Rectangle2D glyphLogicalBounds = result.getGlyphLogicalBounds(cnt)
                                                 .getBounds2D();
          GlyphMetrics metrics = result.getGlyphMetrics(cnt);
          Point2D newPoint = result.getGlyphPosition(cnt);
          newPoint.setLocation(newPoint.getX()
                                   + 0.33f * glyphLogicalBounds.getHeight(),
                               newPoint.getY()
                                   + 0.5 * (glyphVisualBounds.getWidth() + metrics.getLSB()));
          result.setGlyphPosition(cnt, newPoint);
        }
        break;

      default:
        break;
      }
    }

    // The offset is in 1/72 units, so it is scaled back to page units first. For example, 18 *
    // 3.33 = 60.
    ptocaInfoHolder.moveInlinePosition(offset * scaleDevToDocCoords);
    return result;
  }

}
