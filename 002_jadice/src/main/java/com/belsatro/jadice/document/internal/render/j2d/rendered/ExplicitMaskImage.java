/*
 * Combines two sources of equal size by writing a value derived from the mask into the alpha band
 * of a copy of the source. The constructor decides once which mask band to read and whether a
 * lookup table must turn its samples into alpha, and picks a destination color model that has
 * alpha. computeRect copies or converts the source area into a raster with alpha and translates
 * the mask samples. It then optionally undoes a matte blend and finally writes the alpha band. The
 * source must be the first source and the mask the second, since computeRect reads them by index.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.util.base.Numbers;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * An image that applies its second source as an alpha mask to its first
 * source.
 */
public class ExplicitMaskImage extends BaseRenderedImage {
  /**
   * Built for the full image size from the destination color model.
   */
  private final SampleModel sampleModel;
  /**
   * Maps raw mask samples to alpha values; null when the mask band is 8 bits and is read as is.
   */
  private final int[] alphaComponentLUT;
  /**
   * Mask band that is read: the last component of a component model with alpha, otherwise band 0.
   */
  private final int alphaBand;
  private ColorModel dstColorModel;

  // matte color components, or null if the source is not matted
  private final float[] matteComponents;

  /**
   * The mask passed in as a second parameter must have the same size as the
   * source. Its alpha band, or its first band if it has no alpha, is used as
   * the mask.
   */
  public ExplicitMaskImage(RenderedImage src, RenderedImage mask,
      float[] matteComponents) {
    this.matteComponents = matteComponents;

    if (src.getWidth() != mask.getWidth()
        || src.getHeight() != mask.getHeight()) {
      throw new IllegalArgumentException("Source and mask sizes differ");
    }

    getSources().add(src);
    setBounds(getBounds(src));

    ColorModel srcCM = mask.getColorModel();
    int tmpBand;
    int[] tmpLut = null;

    if (srcCM.hasAlpha() == false) {
      tmpBand = 0;

      if (srcCM instanceof ComponentColorModel) {
        ComponentColorModel ccm = (ComponentColorModel) srcCM;

        // 8-bit samples are used directly; other sizes are stretched toward 0..255 by a ramp
        // table.
        if (ccm.getComponentSize(0) != 8)
          tmpLut = makeRampLUT(ccm.getComponentSize(0));
      } else if (srcCM instanceof IndexColorModel) {
        IndexColorModel icm = (IndexColorModel) srcCM;
        final int nentries = icm.getMapSize();
        byte[] r = new byte[nentries];
        icm.getReds(r);
        byte[] b = new byte[nentries];
        icm.getBlues(b);
        byte[] g = new byte[nentries];
        icm.getGreens(g);
        tmpLut = new int[nentries];

        for (int i = 0; i < nentries; i++) {
          // An opaque palette turns each entry into the average of its red, green and blue: pure
          // red (255, 0, 0) gives 85.
          tmpLut[i] = (byte) (((r[i] & 0xFF) + (b[i] & 0xFF) + (g[i] & 0xFF)) / 3);
        }
      } else {
        throw new IllegalArgumentException(
            "Don't know how to deal with a mask with a color model of type "
                + mask.getColorModel().getClass().getSimpleName());
      }
    } else {
      if (srcCM instanceof ComponentColorModel) {
        ComponentColorModel ccm = (ComponentColorModel) srcCM;
        // Alpha is the last component of a component color model.
        tmpBand = ccm.getNumComponents() - 1;

        if (ccm.getComponentSize(tmpBand) != 8)
          tmpLut = makeRampLUT(ccm.getComponentSize(tmpBand));
      } else if (srcCM instanceof IndexColorModel) {
        // Indexed masks hold one band of palette indices, so the table maps each index to that
        // entry's alpha.
        tmpBand = 0;

        IndexColorModel icm = (IndexColorModel) srcCM;
        final int nentries = icm.getMapSize();
        tmpLut = new int[nentries];

        for (int i = 0; i < nentries; i++) {
          tmpLut[i] = (byte) icm.getAlpha(i);
        }
      } else {
        throw new IllegalArgumentException(
            "Don't know how to deal with a mask with a color model of type "
                + mask.getColorModel().getClass().getSimpleName());
      }
    }

    // find the best match image color model
    ColorModel cm = src.getColorModel();
    // The default ARGB model stays for sources that have no alpha and are neither component nor
    // direct models. Sources that already have alpha keep their own model, except indexed ones.
    dstColorModel = ColorModel.getRGBdefault();

    if (cm.hasAlpha() == false) {

      if (cm instanceof ComponentColorModel) {
        ComponentColorModel ccm = (ComponentColorModel) cm;
        dstColorModel = new ComponentColorModel(ccm.getColorSpace(),
            true, false, Transparency.TRANSLUCENT, ccm.getTransferType());
      } else if (cm instanceof DirectColorModel) {
        DirectColorModel dcm = (DirectColorModel) cm;
        // Adds eight bits above the existing color bits for alpha: a 24-bit RGB model becomes 32
        // bits with alpha mask 0xFF000000.
        int bigShift = dcm.getPixelSize() + 8;
        dstColorModel = new DirectColorModel(dcm.getColorSpace(), bigShift,
            dcm.getRedMask(), dcm.getGreenMask(), dcm.getBlueMask(),
            (255 << dcm.getPixelSize()), false, DataBuffer.TYPE_INT);
      }

    } else if (!(cm instanceof IndexColorModel)) {
      dstColorModel = cm;
    }

    alphaComponentLUT = tmpLut;
    alphaBand = tmpBand;

    // Matte components must match the source color components one to one, because applyMatte pairs
    // them by position.
    if (null != matteComponents) {
      if (cm.getNumColorComponents() != matteComponents.length) {
        throw new IllegalArgumentException(
            "Number of matte components doesn't match the number of source color components");
      }
    }

    // The mask goes in second; computeRect reads it as source index 1.
    getSources().add(mask);

    // sample model is derived from the color model
    this.sampleModel = getColorModel().createCompatibleSampleModel(
        src.getWidth(), src.getHeight());
  }

  // expands N-bit values along a ramp from 0 to 0xff
  private int[] makeRampLUT(int size) {
    if (size < 2)
      throw new IllegalArgumentException("CCM size must be > 1");

    // For size 2 the table has 4 entries, 255*i/3, that is 0, 85, 170 and 255 before narrowing
    // through byte.
    final int numEntries = 1 << size;
    final int[] result = new int[numEntries];
    final int maxIndex = result.length - 1;

    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) ((0xFF * i) / maxIndex);
    }

    return result;
  }

  public ColorModel getColorModel() {
    return dstColorModel;
  }

  public SampleModel getSampleModel() {
    return sampleModel;
  }

  protected Raster computeRect(Rectangle destRect) {
    WritableRaster newRaster;
    final RenderedImage rimgSrc = sources.get(0);
    final ColorModel cm = rimgSrc.getColorModel();
    final Raster srcRaster = rimgSrc.getData(destRect);

    // A non-indexed source that already has alpha is copied into a raster of its own layout, whose
    // last band is then overwritten with the mask.
    if (cm.hasAlpha() && !(cm instanceof IndexColorModel)) {
      newRaster = srcRaster.createCompatibleWritableRaster(destRect);
      copyBands(srcRaster, newRaster);
    } else if (cm instanceof ComponentColorModel
        || cm instanceof DirectColorModel) {
      // Sources without alpha go into a raster of the destination model, which has one extra band.
      // copyBands fills only the source bands, and the alpha band is written further down.
      newRaster = dstColorModel.createCompatibleWritableRaster(
          destRect.width, destRect.height);
      newRaster = newRaster.createWritableTranslatedChild(destRect.x,
          destRect.y);
      copyBands(srcRaster, newRaster);
    } else if (cm instanceof IndexColorModel) {
      IndexColorModel icm = (IndexColorModel) cm;
      // Expands palette indices into ARGB pixels; the resulting raster starts at 0,0, hence the
      // translation to the requested origin.
      BufferedImage bi = icm.convertToIntDiscrete(srcRaster, true);
      newRaster = bi.getRaster();

      if ((destRect.x != 0) || (destRect.y != 0)) {
        newRaster = newRaster.createWritableTranslatedChild(destRect.x,
            destRect.y);
      }
    } else {
      // Any other source is drawn into an ARGB image shifted so that destRect's corner lands at
      // 0,0.
      BufferedImage bi = new BufferedImage(destRect.width, destRect.height,
          BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = bi.createGraphics();
      g2d.drawRenderedImage(getSources().get(0), AffineTransform
          .getTranslateInstance(-destRect.x, -destRect.y));
      g2d.dispose();

      newRaster = bi.getRaster();

      if ((destRect.x != 0) || (destRect.y != 0)) {
        newRaster = newRaster.createWritableTranslatedChild(destRect.x,
            destRect.y);
      }
    }

    final RenderedImage rimgMask = getSources().get(1);
    final Raster mask = rimgMask.getData(destRect);
    // One mask sample per pixel from the chosen band, in row-major order, which matches the
    // setSamples call that writes alpha.
    int[] alphaValues = mask.getSamples(destRect.x, destRect.y,
        destRect.width, destRect.height, alphaBand, (int[]) null);

    // use the alpha value component LUT from above to translate the mask bitmap
    // into alpha component values
    if (null != alphaComponentLUT)
      for (int i = 0; i < alphaValues.length; i++)
        alphaValues[i] = alphaComponentLUT[alphaValues[i]];

    // check for matte
    if (null != matteComponents) {
      // Runs before alpha is set, and reads the mask alpha band through the lookup table.
      applyMatte(newRaster, destRect, mask);
    }

    // set the alpha component
    newRaster.setSamples(destRect.x, destRect.y, destRect.width,
        destRect.height, newRaster.getNumBands() - 1, alphaValues);

    return newRaster;
  }

  private void applyMatte(final WritableRaster image, Rectangle destRect,
      Raster mask) {
    final int primaryNumBands = dstColorModel.getNumColorComponents();
    final int numBands = dstColorModel.getNumComponents();
    final int[] cmBits = dstColorModel.getComponentSize();
    // Maximum value of the alpha component, which sits right after the color components in the
    // destination model: 255 for 8-bit alpha.
    final int maxRange = (1 << cmBits[dstColorModel.getNumColorComponents()]) - 1;

    final int[] scaledMatte = new int[matteComponents.length];

    for (int i = 0; i < scaledMatte.length; i++) {
      // Matte values are fractions of the full range: 0.5 with a range of 255 gives 127.
      scaledMatte[i] = Numbers.clamp((int) (matteComponents[i] * maxRange),
          0, 0xFF);
    }

    int[] pixels = null;
    int[] maskSamples = null;

    for (int srcY = destRect.y; srcY < destRect.y + destRect.height; srcY++) {
      pixels = image
          .getPixels(destRect.x, srcY, destRect.width, 1, pixels);
      maskSamples = mask.getSamples(destRect.x, srcY, destRect.width, 1, alphaBand,
          maskSamples);

      if (pixels.length < destRect.width * numBands)
        throw new IllegalArgumentException("Pixel array too short");

      int pix = 0;

      for (int i = 0; i < destRect.width; i++) {
        // Alpha is looked up per pixel from the raw mask, so table entries are masked to 0..255
        // here.
        int alpha = null != alphaComponentLUT
            ? alphaComponentLUT[maskSamples[i]] & 0xFF : maskSamples[i];

        for (int comp = 0; comp < primaryNumBands; comp++) {
          // fully transparent pixels are left untouched
          if (alpha != 0) {
            // Reverses a blend against the matte color: with color 191, matte 127 and alpha 128,
            // 255*64/128 gives 127, plus 127 gives 254.
            int param = maxRange * (pixels[pix + comp] - scaledMatte[comp])
                / alpha;
            pixels[pix + comp] = param + scaledMatte[comp];
          }
        }

        // Steps over the whole pixel, so alpha and any other non-color bands are skipped.
        pix += numBands;
      }

      image.setPixels(destRect.x, srcY, destRect.width, 1, pixels);
    }
  }

  /**
   * Copies every band of src into the same band of dst, row by row over src's bounds. dst must
   * cover those bounds and have at least as many bands; its extra bands are left as they were.
   */
  private void copyBands(Raster src, WritableRaster dst) {
    final int startX = src.getMinX();
    final int startY = src.getMinY();
    final int endY = startY + src.getHeight();
    final int numPixels = src.getWidth();
    int[] samples = new int[numPixels];

    for (int y = startY; y < endY; y++) {
      int numBands = src.getNumBands();

      for (int band = 0; band < numBands; band++) {
        samples = src.getSamples(startX, y, numPixels, 1, band, samples);
        dst.setSamples(startX, y, numPixels, 1, band, samples);
      }
    }
  }
}
