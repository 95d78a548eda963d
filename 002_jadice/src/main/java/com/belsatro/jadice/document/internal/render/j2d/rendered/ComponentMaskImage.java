package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.model.renderable.ComponentMaskRable;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * A filtered image that makes all pixels of its source transparent whose color
 * components all lie within the bounds of the given component masks.
 * <p>
 * Component images get an additional alpha band; indexed images are masked
 * through the alpha values of their color model.
 */
public class ComponentMaskImage extends PointFilteredImage {
  private final ComponentMaskRable.ComponentMask[] componentMasks;
  /**
   * Built lazily on the first call to getColorModel and cached afterwards.
   */
  private ColorModel cm;

  /**
   * Creates a new filtered image masking the given source with one component
   * mask per color component.
   */
  public ComponentMaskImage(RenderedImage src,
      ComponentMaskRable.ComponentMask[] componentMasks) {
    super(src);
    this.componentMasks = componentMasks;
  }

  /**
   * @see RenderedImage#getColorModel()
   */
  public ColorModel getColorModel() {
    if (null == cm) {
      ColorModel src = getFirstSource().getColorModel();

      if (src instanceof ComponentColorModel) {
        int[] masks = ((ComponentColorModel) src).getComponentSize();
        // An 8-bit alpha component is appended, so {8, 8, 8} becomes {8, 8, 8, 8}.
        int[] newMasks = Arrays.copyOf(masks, masks.length + 1);
        newMasks[newMasks.length - 1] = 8;

        cm = new ComponentColorModel(src.getColorSpace(), newMasks, true, false,
            Transparency.TRANSLUCENT, src.getTransferType());
      } else if (src instanceof IndexColorModel) {
        cm = createdMaskedColorModel((IndexColorModel) src);
      } else {
        throw new IllegalArgumentException("unsupported color model: "
            + src.getClass().getName());
      }
    }

    return cm;
  }
  
  /**
   * An alpha entry stays 0, which is transparent, for the transparent index and for every entry
   * whose color components all lie within their masks. All other entries keep the source alpha, or
   * become opaque when the source has none.
   */
  protected IndexColorModel createdMaskedColorModel(IndexColorModel src) {
    byte[] a = new byte[src.getMapSize()];

    final int[] masks = src.getComponentSize();
    for (int i = 0; i < a.length; i++) {
      if (src.getTransparentPixel() != i) {
        int val = src.getRGB(i);
        boolean maskFully = true;

        final int noColorComponents = src.getNumColorComponents();
        for (int j = 0; j < noColorComponents; j++) {
          final int k = noColorComponents - 1 - j;
          ComponentMaskRable.ComponentMask mask = componentMasks[k];
          // Components are taken from the low bits of the ARGB value upwards. With 8-bit sizes,
          // mask 2 is tested against blue, mask 1 against green and mask 0 against red.
          final int component = val & ((1 << masks[k]) - 1);
          val >>= masks[k];

          maskFully &= (mask.getLowerBound() <= component && mask
              .getUpperBound() >= component);
        }

        if (!maskFully) {
          if (src.hasAlpha())
            a[i] = (byte) src.getAlpha(i);
          else
            a[i] = (byte) 0xFF;
        }
      }
    }
    
    byte[] r = new byte[src.getMapSize()];
    src.getReds(r);

    byte[] g = new byte[src.getMapSize()];
    src.getGreens(g);

    byte[] b = new byte[src.getMapSize()];
    src.getBlues(b);

    return new IndexColorModel(src.getPixelSize(), src.getMapSize(), r, g, b, a);
  }

  private WritableRaster createCompatibleDestRaster(Raster src) {
    WritableRaster dstRaster;

    if (src.getSampleModel() instanceof ComponentSampleModel) {
      ComponentSampleModel sm = (ComponentSampleModel) src.getSampleModel();

      if (sm.getTransferType() != DataBuffer.TYPE_BYTE)
        throw new IllegalArgumentException(
            "unsupported sample model transfer type");

      final int[] bandOffsets = sm.getBandOffsets();
      final int[] newBandOffsets = new int[bandOffsets.length + 1];
      System.arraycopy(bandOffsets, 0, newBandOffsets, 0, bandOffsets.length);
      // The alpha band goes right after the source bands, so offsets {0, 1, 2} become {0, 1, 2,
      // 3}. The pixel stride grows by one, and the scanline stride grows by one byte per pixel.
      newBandOffsets[newBandOffsets.length - 1] = newBandOffsets.length - 1;

      dstRaster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
          DataBuffer.TYPE_BYTE, src.getWidth(), src.getHeight(), sm
              .getNumDataElements() + 1, sm.getScanlineStride() + src.getWidth(),
          newBandOffsets), new Point(src.getMinX(), src.getMinY()));
    } else {
      throw new IllegalArgumentException("unsupported sample model: "
          + src.getSampleModel().getClass().getName());
    }

    return dstRaster;
  }

  /**
   * Copies blockSize - 1 source bytes per pixel. It then appends alpha 0 when every sample is
   * within its mask, and 0xFF otherwise.
   */
  private WritableRaster filter(Raster src, WritableRaster dst) {
    final int blockSize = dst.getSampleModel().getNumDataElements();

    byte[] srcData = ((DataBufferByte) src.getDataBuffer()).getBankData()[0];
    byte[] dstData = ((DataBufferByte) dst.getDataBuffer()).getBankData()[0];

    int sPos = 0;
    int dPos = 0;
    final int sLen = srcData.length;

    // Runs over the entire first bank of the source buffer. The destination advances one byte more
    // per pixel than the source.
    while (sPos < sLen) {
      int passThroughCount = 1;

      // push through the components
      for (int component = 0; component < blockSize - 1; component++) {
        final int val = srcData[sPos++] & 0xFF;

        dstData[dPos++] = (byte) val;

        // check whether all samples are within their bounds
        ComponentMaskRable.ComponentMask mask = componentMasks[component];

        // Starts at 1 and is cleared by the first sample outside its bounds.
        passThroughCount &= (mask.getLowerBound() <= val && mask
            .getUpperBound() >= val) ? 1 : 0;
      }

      // all samples within their bounds? transparent, otherwise opaque
      dstData[dPos++] = (byte) (passThroughCount != 0 ? 0x00 : 0xFF);
    }

    return dst;
  }

  protected Raster computeRect(Rectangle destRect) {
    Raster src = getFirstSource().getData(destRect);

    // indexed images are masked through their color model
    if (getFirstSource().getColorModel() instanceof IndexColorModel)
      return src;
    else {
      WritableRaster dst = createCompatibleDestRaster(src);

      filter(src, dst);

      return dst;
    }
  }
}
