/*
 * Renders a run of codepoints with a bitmap font as one merged 1-bit image.
 * createAbstractGlyphVector works out each glyph's advance and position in glyph-resolution units
 * and advances the holder. mergeGlyphRaster then ORs every character bitmap into a single raster
 * at those positions, and createImage places that raster at the baseline after the orientation is
 * applied. Each character bitmap comes from getCharacterRaster, which falls back to the default
 * character and rotates the bitmap by the font rotation. The per-glyph Containers carry only a
 * transformation; the visible pixels come from the merged image.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.renderable.BiLevelRable;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Font adapter for bitmap fonts.
 */
public class FocaRasterFontAdapter extends FocaFontAdapter {
  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(FocaRasterFontAdapter.class);

  @Override
  public void createGlyphVector(PtocaInfoHolder holder, char[] codepoints)
      throws JadiceException {
    PtocaFont font = holder.getFont();

    if (LOG.isDebugEnabled()) {
      LOG.debug(printDebugOutput(font, codepoints));
    }

    Point2D oldPosition = holder.getBaseline();

    // The resolution given is the font's glyph resolution, the same one createAbstractGlyphVector
    // uses to compute its scale factor sf.
    holder.addRenderElement(this.createAbstractGlyphVector(holder, codepoints),
        ((FocaFont)font).getGlyphResolution());

    if (holder.isUseUnderscore()) {
      // baseline + font specific underscore position
      float underscorePosition = font.getUnderscorePosition() * fontToDocument(holder);
      float underscoreWidth    = font.getUnderscoreWidth() * fontToDocument(holder);
      createUnderscore(holder, oldPosition, holder.getBaseline(), underscorePosition, underscoreWidth);
    }
  }

  @Override
  protected AbstractGlyphVector createAbstractGlyphVector(
      PtocaInfoHolder holder, char[] codepoints) {
    FocaFont font = (FocaFont)holder.getFont();
    int rotation = font.getRotation();

    // the scale factor to map glyph coordinates to document coordinates
    float sf = 1f / holder.getScaleFactor(font.getGlyphResolution());

    // The start of the run, converted to glyph units and captured before the holder's inline
    // position moves further down.
    float baseX = holder.baselineX * sf;
    float baseY = holder.baselineY * sf;
    float inlineWidth = 0;
    float scaledInlineWidth = 0;
    float fontToDocument = fontToDocument(holder);

    GlyphMetrics[] glyphMetrics = new GlyphMetrics[codepoints.length];
    RenderElement[] renderElements = new RenderElement[codepoints.length];
    Point2D[] glyphPositions = new Point2D[codepoints.length];
    int memoryUsage = 0;

    for (int i = 0; i < codepoints.length; i++) {
      char codepoint = codepoints[i];

      // The raster can be null, in which case the glyph adds its advance but draws nothing.
      FocaCharacterRaster raster = getCharacterRaster(font, codepoint);
      FontIndex metrics = getCharacterMetrics(holder, codepoint);
      float aSpace = 0;
      float bSpace = 0;
      float cSpace = 0;
      float baselineOffset = 0;
      boolean spaceCharacter = false;

      if (codepoint == font.getSpaceCharacterCodepoint()) {
        // Special case: the space character
        spaceCharacter = true;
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

      // inlineWidth stays in document units for the holder; the scaled spaces are in glyph units
      // for positions and metrics.
      inlineWidth += (aSpace + bSpace + cSpace);
      float scaledASpace = aSpace * sf;
      float scaledBSpace = bSpace * sf;
      float scaledCSpace = cSpace * sf;

      Rectangle2D bounds = new Rectangle2D.Float();
      Container container = new Container("Dummy");

      if (raster != null) {
        // The raster's baseline offset is first converted with fontToDocument and then with sf.
        baselineOffset = raster.getBaselineOffset() * sf * fontToDocument;

        // set bounds
        bounds.setRect(0, 0, raster.getWidth(), raster.getHeight());

        // Starts from the font transformation, then shifts by the A-space and lifts the glyph by
        // its baseline offset. The final scale maps the unit square onto the raster's pixel size.
        AffineTransform transform = new AffineTransform();
        transform.concatenate(getFontTransformation(holder));

        if (rotation == MODCAConstants.ROTATION_180) {
          // rotated by 180 degrees: the glyph is placed before the current
          // position
          transform.translate(-scaledASpace - scaledBSpace - scaledCSpace,
              -baselineOffset);
        } else {
          transform.translate(scaledASpace, -baselineOffset);
        }
        transform.scale(raster.getWidth(), raster.getHeight());
        container.setTransformation(transform);

        // estimated memory usage of the glyph raster
        memoryUsage += ((raster.getWidth() * raster.getHeight()) / 8) * 2;
      }

      renderElements[i] = container;
      // The advance is the sum of the three scaled spaces. The bounds stay empty when no raster
      // exists.
      glyphMetrics[i] = new GlyphMetrics(false, scaledASpace + scaledBSpace
          + scaledCSpace, baselineOffset, bounds, GlyphMetrics.STANDARD);
 
      // Each position is the running width plus the A-space. A negative y of -baselineOffset
      // records how far the glyph's top rises above the baseline, which mergeGlyphRaster reads
      // back as -y.
      Point2D glyphPosition = new Point2D.Float();
      glyphPosition.setLocation(glyphPosition.getX() + scaledInlineWidth
          + scaledASpace, glyphPosition.getY() - baselineOffset);
      glyphPositions[i] = glyphPosition;
      scaledInlineWidth += scaledASpace + scaledBSpace + scaledCSpace;
            
      if (holder.getSIA() != 0 && !spaceCharacter) {
        // Add inter character space stored at SIA 'on top' of existing font
        // character increment.
        float sia = holder.getSIA() * (font.getGlyphResolution() / holder.getPageResolution());
        scaledInlineWidth = applySIA(holder, codepoints, i, scaledInlineWidth, sia);        
        inlineWidth       = applySIA(holder, codepoints, i, inlineWidth     , holder.getSIA());
      }      
    }

    // Moving the holder here does not affect the image, because baseX and baseY were captured
    // before the loop.
    holder.moveInlinePosition(inlineWidth);

    // transform the base line position according to the orientation
    Point2D basePosition = new Point2D.Float(baseX, baseY);
    // Transforms the start point by the holder's orientation.
    holder.applyOrientation(basePosition, 0);
    baseX = (float)basePosition.getX();
    baseY = (float)basePosition.getY();

    Container ret = createImage(font, codepoints, baseX, baseY, glyphPositions,
        holder.getColor());
    // The decoded text is stored with the vector alongside the merged image and the per-glyph
    // metrics.
    ModcaEncoding encoding = new ModcaEncoding(font);

    return new ModcaRenderElementGlyphVector(ret,
        renderElements, glyphMetrics, baseX, baseY, font.getFontSize(),
        new AffineTransform(), encoding.decode(codepoints), null, memoryUsage);
  }

  /**
   * Wraps the packed 1-bit data, with rows padded to whole bytes, in an image and draws it rotated
   * into a new one. For 90 and 270 degrees, width and height swap. The translation keeps the
   * rotated pixels inside the destination. For example, a 90-degree rotation maps x to -y, so it
   * shifts by the old height. Offsets, baseline offset, ascender and descender are copied
   * unchanged.
   */
  private FocaCharacterRaster rotateRaster(FocaCharacterRaster raster,
      int rotation) {
    if (rotation == 0 || raster == null) {
      return raster;
    }

    BufferedImage img = new BufferedImage(raster.getWidth(),
        raster.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
    DataBuffer buffer = new DataBufferByte(raster.getData(), 1);
    WritableRaster wraster = Raster.createPackedRaster(buffer, raster.getWidth(),
        raster.getHeight(), 1, new Point(0, 0));
    img.setData(wraster);

    int w = raster.getWidth();
    int h = raster.getHeight();
    AffineTransform transform = new AffineTransform();

    if (rotation == MODCAConstants.ROTATION_090) {
      transform.translate(raster.getHeight(), 0);
      transform.rotate(Math.PI / 2.0);

      int t = w;
      w = h;
      h = t;
    } else if (rotation == MODCAConstants.ROTATION_180) {
      transform.translate(raster.getWidth(), raster.getHeight());
      transform.rotate(Math.PI);
    } else if (rotation == MODCAConstants.ROTATION_270) {
      transform.translate(0, raster.getWidth());
      transform.rotate(-Math.PI / 2.0);

      int t = w;
      w = h;
      h = t;
    }

    BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
    Graphics2D g = (Graphics2D)dest.getGraphics();
    g.transform(transform);
    g.drawImage(img, null, 0, 0);
    g.dispose();

    buffer = dest.getRaster().getDataBuffer();
    byte[] rotatedData = ((DataBufferByte)buffer).getData();
    return new FocaCharacterRaster(w, h, raster.getOffset(),
        raster.getOffsetAlignment(), rotatedData, raster.getBaselineOffset(),
        raster.getAscender(), raster.getDescender());
  }

  private Container createImage(FocaFont font, char[] codepoints, float baseX,
      float baseY, Point2D[] positions, Color color) {
    Container ret = new Container();

    Dimension dim = new Dimension();
    Point origin = new Point();

    // Fills origin and dim as side effects; origin is the first glyph's x and the height above the
    // baseline.
    byte[] glyphRaster = mergeGlyphRaster(font, codepoints, origin, dim,
        positions);
    Image image = createImage(glyphRaster, dim, color);
    Container c = new Container();
    AffineTransform transform = new AffineTransform();
    // Maps the unit square onto dim, flipped vertically. The first raster row ends at baseY -
    // origin.y + height and the last at baseY - origin.y.
    transform.translate(baseX + origin.x, baseY - origin.y);
    transform.scale(dim.width, dim.height);
    transform.scale(1, -1);
    transform.translate(0, -1);
    c.setTransformation(transform);
    c.add(image);
    ret.add(c);

    return ret;
  }

  private Image createImage(byte[] data, Dimension size, Color color) {
    MemoryInputStream in = new MemoryInputStream(data);
    // Rows are padded to whole bytes, as in mergeGlyphRaster. The two bit values are drawn with
    // the given color at alpha 0 and alpha 255.
    BiLevelRable rable = new BiLevelRable(size, (size.width + 7) / 8, in,
        color.alpha(0), color.alpha(255));

    return new Image(rable);
  }

  private byte[] mergeGlyphRaster(FocaFont font, char[] codepoints,
      Point origin, Dimension size, Point2D[] positions) {

    // over is the largest rise above the baseline and under the largest extent below it, both
    // rounded. Glyphs without a raster are ignored.
    int over = 0;
    int under = 0;

    // determine the extent above and below the baseline
    for (int i = 0; i < codepoints.length; i++) {
      FocaCharacterRaster raster = this.getCharacterRaster(font, codepoints[i]);
      if (raster == null) {
        continue;
      }
      over = Math.max(over, (int)Math.round(-positions[i].getY()));
      under = Math.max(under, (int)Math.round(raster.getHeight() - -positions[i].getY()));
    }

    // Needs at least one codepoint, since positions[0] is read here without a check.
    origin.x = (int)Math.round(positions[0].getX());
    origin.y = over;

    int w = 0;
    int h = over + under;

    if (codepoints.length == 1) {
      // special case
      FocaCharacterRaster raster = this.getCharacterRaster(font, codepoints[0]);
      if (raster != null) {
        w = raster.getWidth();
      }
    } else {
      // Example: with first x 2.0, a last raster at x 19.6 and a last raster width of 9, w =
      // round(17.6) + 9 = 27, giving rows of 4 bytes.
      double posX = positions[0].getX();

      // The width runs from the first position to the right edge of the last glyph that has a
      // raster, with the distance rounded as for bitOffset.
      for (int i = codepoints.length - 1; i >= 0; i--) {
        FocaCharacterRaster raster = this.getCharacterRaster(font, codepoints[i]);
        if (raster != null) {
          w = (int)Math.round(positions[i].getX() - posX)
              + raster.getWidth();
          break;
        }
      }
    }

    size.width = w;
    size.height = h;

    w = size.width;
    int rowLength = (w + 7) / 8;
    int rasterSize = h * rowLength;
    byte[] ret = new byte[rasterSize];

    // Each glyph's bit offset is its rounded distance from the first position. It starts at 0 for
    // the first glyph and is set for the next glyph at the end of each iteration.
    int bitOffset = 0;
    double posX = positions[0].getX();

    try {
      for (int i = 0; i < codepoints.length; i++) {
        FocaCharacterRaster raster = this.getCharacterRaster(font, codepoints[i]);
        if (raster == null) {
          continue;
        }

        int rh = raster.getHeight();
        int r_rowLength = (raster.getWidth() + 7) / 8;
        byte[] mergedArray = raster.getData();
        int bitShift = bitOffset % 8;

        // h - under equals over. A glyph rising 15 rows above a baseline with over 20 therefore
        // starts at row 5.
        int offset = bitOffset / 8 + (h - under - ((int)Math.round(-positions[i].getY()))) * rowLength;

        // Byte-aligned glyphs are ORed in directly. The inner break stops only the current row at
        // the end of the array.
        if (bitShift == 0) {
          for (int j = 0; j < rh; j++) {
            for (int k = 0; k < r_rowLength; k++) {
              if (offset + k >= ret.length) {
                break;
              }
              ret[offset + k] |= (byte)(0xFF & mergedArray[j * r_rowLength + k]);
            }
            offset += rowLength;
          }
        } else {
          // Each source byte is split over two target bytes. With bitShift 3, 0xFF adds 0x1F to
          // the current byte and 0xE0 to the next one. Only the spill into the next byte is
          // bounds-checked.
          for (int j = 0; j < rh; j++) {
            for (int k = 0; k < r_rowLength; k++) {
              ret[offset + k] |= (byte)((0xFF & mergedArray[j * r_rowLength + k]) >>> bitShift);
              if (offset + k + 1 < ret.length) {
                ret[offset + k + 1] |= (byte)(0xFF & (mergedArray[j * r_rowLength + k] << (8 - bitShift)));
              }
            }
            offset += rowLength;
          }
        }

        if (i + 1 < codepoints.length) {
          bitOffset = (int)Math.round(positions[i+1].getX() - posX);
        }
      }
    } catch (Exception e) {
      // Any failure during merging is logged, and the partly filled raster is still returned.
      LOG.error(ModcaLogMessages.FOCA_ERROR_CREATING_IMAGE, e);
    }
    return ret;
  }

  /**
   * Falls back to the default character ID when the codepoint has none, and to the default raster
   * when the ID has no raster. The result can still be null. The raster returned is rotated by the
   * font rotation.
   */
  private FocaCharacterRaster getCharacterRaster(FocaFont font, char codepoint) {
    int ucs = 0xFFFF & codepoint;
    String id = font.getCharacterID(ucs);
    if (id == null) {
      LOG.debug("Character id for codepoint '" + ModcaUtils.toHexString(codepoint, 4) + "' not found");
      id = font.getDefaultCharacterID();
    }

    FocaCharacterRaster ret = font.getCharacterRaster(id);

    if (ret == null) {
      LOG.warn(ModcaLogMessages.FOCA_CHAR_RASTER_NOT_FOUND, new Object[] { id });
      ret = font.getCharacterRaster(font.getDefaultCharacterID());
    }

    return rotateRaster(ret, font.getRotation());
  }
}
