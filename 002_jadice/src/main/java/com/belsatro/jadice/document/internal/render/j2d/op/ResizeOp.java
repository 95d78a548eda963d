package com.belsatro.jadice.document.internal.render.j2d.op;

import com.belsatro.jadice.document.render.FilterType;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.Rectangles;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RasterOp;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/** This class implements a resize functionality using a RasterOp. */
public class ResizeOp extends Resize implements RasterOp, BufferedImageOp {
  /**
   * Converts an indexed <code>Raster</code> to a direct-colored image.
   * <code>useAlpha</code> is a boolean to select
   * if the image should be converted to the RGB color model which discards
   * alpha values or to the ARGB color model which keeps alpha information.
   * @param icm a model specifying the colormap associated with the input Raster
   * @param inputRaster the Raster used for input.
   * @param useAlpha if set then the alpha chennel is preserved.
   * @return the converted image
   */
  public static BufferedImage convertToIntDiscrete(IndexColorModel icm, Raster inputRaster, boolean useAlpha) {
    // The row reads below rely on the raster's data elements being palette indices of this model.
    if (!icm.isCompatibleRaster(inputRaster))
      throw new IllegalArgumentException("This raster is not compatible" + "with this IndexColorModel.");

    ColorModel cm = getDiscreteColorModelForICM(icm, useAlpha);
    int w = inputRaster.getWidth();
    int h = inputRaster.getHeight();

    WritableRaster wr = cm.createCompatibleWritableRaster(w, h);
    Object inData = null;
    int colorMask, colorIndex;
    int[] outData = null;
    int X0 = inputRaster.getMinX();
    int Y0 = inputRaster.getMinY();

    int pixelBits = icm.getPixelSize();

    // Rounds 3-bit pixels up to 4 and 5..7-bit pixels up to 8, so the mask and table below have a
    // power-of-two size. For example, a 3-bit model gets mask 0xf and a 16-entry table.
    if (pixelBits == 3)
      pixelBits = 4;
    else if (pixelBits > 4 && pixelBits < 8)
      pixelBits = 8;

    // Masking keeps every index inside colorRgbs, so an index beyond the palette reads a zero
    // entry and never runs out of bounds.
    colorMask = (1 << pixelBits) - 1;
    int[] colorRgbs = new int[1 << pixelBits];
    icm.getRGBs(colorRgbs);

    // Y0 walks the source rows from the raster's own minY, while output rows are always written
    // starting at 0.
    for (int y = 0; y < h; y++, Y0++) {
      inData = inputRaster.getDataElements(X0, Y0, w, 1, inData);

      // For int data the buffer is reused in place. This is fine because each row is written out
      // before the next read overwrites it.
      if (inData instanceof int[])
        outData = (int[]) inData;
      else if (inData instanceof short[]) {
        short[] inS = (short[]) inData;
        outData = new int[inS.length];
        for (int i = 0; i < inS.length; i++) {
          // Masking stops sign extension, so an index above 0x7fff stays positive.
          outData[i] = inS[i] & 0xffff;
        }
      } else if (inData instanceof byte[]) {
        byte[] inB = (byte[]) inData;
        outData = new int[inB.length];
        for (int i = 0; i < inB.length; i++) {
          // (byte) 0x80 becomes 128 here, not -128.
          outData[i] = 0xff & inB[i];
        }
      }
      for (int x = 0; x < w; x++) {
        colorIndex = outData[x] & colorMask;
        outData[x] = colorRgbs[colorIndex];
      }
      // The output raster always starts at (0,0), whatever the input's minX and minY.
      wr.setDataElements(0, y, w, 1, outData);
    }

    return new BufferedImage(cm, wr, false, null);
  }

  /**
   * Static convenience method that returns an appropriate ColorModel that
   * can be used as discrete version of the IndexColorModel.
   */
  public static ColorModel getDiscreteColorModelForICM(IndexColorModel icm, boolean useAlpha) {
    ColorModel cm;
    // A translucent palette always gets ARGB, even when useAlpha is false.
    if (useAlpha || icm.getTransparency() == Transparency.TRANSLUCENT) {
      cm = ColorModel.getRGBdefault();
    } else {
      if (icm.getTransparency() == Transparency.BITMASK) {
        // Bit 24 is the lowest alpha bit of a palette ARGB value. An entry with alpha 0xff keeps
        // it set, and one with alpha 0 clears it.
        cm = new DirectColorModel(25, 0xff0000, 0xff00, 0xff, 0x1000000);
      } else {
        // Only the 24 RGB bits are kept, so palette alpha is dropped.
        cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
      }
    }
    return cm;
  }

  /**
   * Shared by every instance and handed out as is by getRenderingHints, so any change to it would
   * be seen by all ResizeOps.
   */
  private static final RenderingHints hints = new RenderingHints(null);

  private Filter filter;

  private boolean useOptimizedScanlines = true;
  private boolean use3ComponentScanlines = true;

  private Scanline.ScanlineFilter inputFilter;

  /**
   * Both bounds are null when built from scale factors; filter(BufferedImage, BufferedImage) only
   * shifts the destination when both are set.
   */
  private final Rectangle2D srcBounds;
  private final Rectangle2D dstBounds;

  /**
   * Constructs a ResizeOp object to scale the source image to the destination image
   * dimensions.
   * In case that the destination image is supposed to be drawn in a partially
   * fashion but at the same scale that requires to place it on a grid different
   * from the natural grid starting with (0/0), this constructor can be used to
   * do this.
   * Therefore a source Raster can be clipped to a specified rectangle that will
   * incorporate the aligned source image (in absolute coordinates).
   * @param srcBounds The uncliped bounds of the source image in absolute coordinates
   * @param dstBounds The uncliped bounds of the destination image in absolute coordinates
   */
  public ResizeOp(Rectangle2D srcBounds, Rectangle2D dstBounds) {
    super(srcBounds, dstBounds);

    this.srcBounds = srcBounds;
    this.dstBounds = dstBounds;
  }

  /**
   * Constructs a ResizeOp object to scale the source image by the specified horizontal
   * and vertical scale factors.
   * @param scaleX the scaling with in the x direction
   * @param scaleY the scaling with in the y direction
   */
  public ResizeOp(double scaleX, double scaleY) {
    super(scaleX, scaleY);

    srcBounds = null;
    dstBounds = null;
  }

  public WritableRaster createCompatibleDestRaster(Raster inputRaster) {
    return createCompatibleDestRaster(inputRaster, srcBoundsToDstBoundsOnGrid(inputRaster.getBounds()));
  }

  public WritableRaster createCompatibleDestRaster(Raster inputRaster, Rectangle destBounds) {
    // Resizing 1-bit packed data yields 8-bit samples (see filter), so the destination gets one
    // sample per band instead of packed bits.
    if (inputRaster.getSampleModel() instanceof MultiPixelPackedSampleModel) {
      return Raster.createInterleavedRaster(inputRaster.getTransferType(), destBounds.width, destBounds.height,
                                            inputRaster.getNumBands(), new Point(destBounds.getLocation()));
    } else {
      return inputRaster.createCompatibleWritableRaster(destBounds);
    }
  }

  public Rectangle2D getBounds2D(Raster rastersource) {
    return srcBoundsToDstBounds(rastersource.getBounds());
  }

  public Rectangle2D getBounds2D(BufferedImage bufImg) {
    return srcBoundsToDstBounds(bufImg.getRaster().getBounds());
  }

  /**
   * The point is copied unchanged; it is not mapped through the scale.
   */
  public Point2D getPoint2D(Point2D source, Point2D destination) {
    if (destination == null)
      destination = new Point2D.Float();

    destination.setLocation(source.getX(), source.getY());

    return destination;
  }

  /**
   * Returns the empty <CODE>RenderingHints</CODE> shared by all instances.
   * @return the <code>RenderingHints</code> object associated with this op.
   */
  public RenderingHints getRenderingHints() {
    return hints;
  }

  public BufferedImage createCompatibleDestImage(BufferedImage bufImg, ColorModel cm) {
    ColorModel colorModel = bufImg.getColorModel();
    WritableRaster raster;

    // Explicit dstBounds win. Otherwise srcBounds, or else the image's own raster bounds, are
    // projected onto the destination grid.
    Rectangle destRect = null != dstBounds ? Rectangles.enlargeToGrid(dstBounds) :
            srcBoundsToDstBoundsOnGrid(null != srcBounds ? srcBounds : bufImg.getRaster().getBounds());

    int destRight = destRect.x + destRect.width;
    int destBottom = destRect.y + destRect.height;

    if (colorModel instanceof IndexColorModel) {
      IndexColorModel icm = (IndexColorModel) colorModel;

      // Interpolating between palette entries makes colors that are not in the palette, so
      // multi-bit palettes become direct color. A 1-bit palette instead becomes a 256-step ramp
      // between its two entries.
      if (icm.getPixelSize() > 1) {
        if (icm.getTransparency() == Transparency.TRANSLUCENT) {
          colorModel = ColorModel.getRGBdefault();
        } else {
          if (icm.getTransparency() == Transparency.BITMASK) {
            colorModel = new DirectColorModel(25, 0xff0000, 0xff00, 0xff, 0x1000000);
          } else {
            colorModel = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
          }
        }
      } else {
        colorModel = createLinearIndexColorModel(icm, 0, 1, 8);
      }

      // Sized from the origin to the far edge so that destRect fits in absolute coordinates. For
      // example, destRect (10,20,30,40) gives a 40x60 raster.
      raster = colorModel.createCompatibleWritableRaster(destRight, destBottom);

    } else {
      if (bufImg.getSampleModel() instanceof MultiPixelPackedSampleModel) {
        raster = Raster.createInterleavedRaster(bufImg.getRaster().getTransferType(), destRight, destBottom,
                                                bufImg.getRaster().getNumBands(), new Point(0, 0));
      } else {
        raster = bufImg.getRaster().createCompatibleWritableRaster(destRight, destBottom);
      }
    }

    return new BufferedImage(colorModel, raster, bufImg.isAlphaPremultiplied(), new Hashtable());
  }

  public static IndexColorModel createLinearIndexColorModel(IndexColorModel icm, int indexFrom, int indexTo,
                                                            int numOfBits) {
    // numOfBits must be at least 1. With 0 there is a single color and the division by numOfCol -
    // 1 throws.
    int numOfCol = 1 << numOfBits;
    byte[] reds = new byte[numOfCol];
    byte[] greens = new byte[numOfCol];
    byte[] blues = new byte[numOfCol];
    byte[] alphas = new byte[numOfCol];

    int c1 = icm.getRed(indexFrom);
    int c2 = icm.getRed(indexTo);
    int c3 = icm.getGreen(indexFrom);
    int c4 = icm.getGreen(indexTo);
    int c5 = icm.getBlue(indexFrom);
    int c6 = icm.getBlue(indexTo);
    int c7 = icm.getAlpha(indexFrom);
    int c8 = icm.getAlpha(indexTo);

    for (int index = 0; index < numOfCol; index++) {
      // Linear blend between the two entries. With red going 0 to 255 over 256 colors, index 128
      // gets 0 + 255*128/255 = 128.
      reds[index] = (byte) (c1 + ((c2 - c1) * index) / (numOfCol - 1));
      greens[index] = (byte) (c3 + ((c4 - c3) * index) / (numOfCol - 1));
      blues[index] = (byte) (c5 + ((c6 - c5) * index) / (numOfCol - 1));
      alphas[index] = (byte) (c7 + ((c8 - c7) * index) / (numOfCol - 1));
    }

    // If both endpoints are fully opaque, the model is built without an alpha array and so stays
    // opaque.
    if (c7 >= 255 && c8 >= 255) {
      return new IndexColorModel(numOfBits, numOfCol, reds, greens, blues);
    }

    return new IndexColorModel(numOfBits, numOfCol, reds, greens, blues, alphas);
  }

  public BufferedImage filter(BufferedImage src, BufferedImage dest) {
    ColorModel scm = src.getColorModel();

    if (null == dest)
      dest = createCompatibleDestImage(src, scm);
    else if (!scm.isCompatibleRaster(dest.getRaster()))
      throw new IllegalArgumentException("Incompatible rasters");

    // The destination was already created from the indexed model above. Only the source is turned
    // into direct color here, to match the direct model that createCompatibleDestImage picks.
    if (scm instanceof IndexColorModel && ((IndexColorModel) scm).getPixelSize() != 1) {
      src = ((IndexColorModel) scm).convertToIntDiscrete(src.getRaster(), false);
      scm = src.getColorModel();
    }

    if (!scm.isCompatibleSampleModel(dest.getSampleModel()))
      throw new IllegalArgumentException("Incompatible sample models");

    WritableRaster srcRaster = src.getRaster();
    WritableRaster dstRaster = dest.getRaster();

    // The child shares the destination's data, but its upper-left pixel gets coordinates (dx, dy).
    // For example, a projected x of 105.4 against a dstBounds x of 100 gives dx = 5.
    if (null != srcBounds && null != dstBounds) {
      final Rectangle2D newBounds2D = srcBoundsToDstBounds(srcBounds);
      final int dx = Numbers.round(newBounds2D.getX() - dstBounds.getX());
      final int dy = Numbers.round(newBounds2D.getY() - dstBounds.getY());
      dstRaster = dstRaster.createWritableTranslatedChild(dx, dy);
    }

    filter(srcRaster, dstRaster);
    return dest;
  }

  public WritableRaster filter(Raster srcRaster, WritableRaster dstRaster) {
    if (null == dstRaster)
      dstRaster = createCompatibleDestRaster(srcRaster);

    // Only byte-typed, 1-bit-stride packed data takes this path; all other layouts use their own
    // sample sizes.
    if (srcRaster.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE &&
            srcRaster.getSampleModel() instanceof MultiPixelPackedSampleModel &&
            ((MultiPixelPackedSampleModel) srcRaster.getSampleModel()).getPixelBitStride() == 1) {
      setBitsPerChannel(new int[] {8}); // bi-level images are optimized
    } else { // in the scanline
      setBitsPerChannel(srcRaster.getSampleModel().getSampleSize());
    }

    // The same filter is used horizontally and vertically.
    resize(srcRaster, (Rectangle2D) srcRaster.getBounds(),
           dstRaster, (Rectangle2D) dstRaster.getBounds(),
           getFilter(), getFilter());

    return dstRaster;
  }

  /**
   * Falls back to a Triangle filter. The blur and support accessors below act on this instance and
   * create it if needed.
   */
  private Filter getFilter() {
    if (null == filter)
      filter = new Filter.Triangle();

    return filter;
  }

  /**
   * This method can be used to specify the filter type used for down sampling the
   * image.
   * @param type the filter method used to create a new scaled image
   */
  public void setFilterType(FilterType type) {
    try {
      // Replaces the whole filter, so blur or support set earlier are discarded.
      filter = Filter.byType(type);
    } catch (Exception e) {
      throw new IllegalArgumentException("Unsupported filter", e);
    }
  }

  /**
   * This method returns the human readable name of the filter.
   * @return the filter's name
   */
  public String getFilterName() {
    return getFilter().getName();
  }

  public double getBlur() {
    return getFilter().getBlur();
  }

  public double getSupport() {
    return getFilter().getSupport();
  }

  public void setBlur(double d) {
    getFilter().setBlur(d);
  }

  public void setSupport(double d) {
    getFilter().setSupport(d);
  }

  private static final Logger logger = LoggerFactory.getLogger(ResizeOp.class);

  protected Scanline createScanline(Object src, Object dst, int length) {
    final Scanline result = defaultCreateScanline(src, dst, length);

    // The check avoids building the message string when debug output is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Using a " + result.getClass().getSimpleName() + " for " + src.getClass().getSimpleName() + " -> " +
                           dst.getClass().getSimpleName());
    }

    return result;
  }

  /** This factory method creates a fitting <code>Scanline</code> for the given input and output <code>Raster</code>. */
  protected Scanline defaultCreateScanline(Object src, Object dst, int length) {
    Raster srcR = (Raster) src;
    WritableRaster dstR = (WritableRaster) dst;

    SampleModel sm = srcR.getSampleModel();

    if (useOptimizedScanlines) {
      if (sm instanceof ComponentSampleModel) {
        // check 1st the data type
        switch (sm.getDataType()) {
          case DataBuffer.TYPE_BYTE:
            // The fast paths read the source data directly, so they are taken only when the raster
            // is not a translated child.
            if (srcR.getSampleModelTranslateX() == 0 && srcR.getSampleModelTranslateY() == 0) {
              ComponentSampleModel componentSampleModel = (ComponentSampleModel) srcR.getSampleModel();
              assertCompatibility(sm, dstR.getSampleModel());

              // a (very fast) 3 channel byte BGR scanline can be used
              if (use3ComponentScanlines && componentSampleModel instanceof PixelInterleavedSampleModel &&
                      componentSampleModel.getNumBands() == 3) {
                return new Scanline.ByteBGRScanline(srcR, dstR, length);
              } else {
                if (!(dstR.getSampleModel() instanceof ComponentSampleModel) ||
                        componentSampleModel.getNumBands() != ((ComponentSampleModel) dstR.getSampleModel()).getNumBands()) {
                  throw new IllegalArgumentException("Incompatible src and dst sample models");
                }
              }
            }
            break;
          case DataBuffer.TYPE_USHORT:
            break;
          case DataBuffer.TYPE_SHORT:
            break;
          case DataBuffer.TYPE_INT:
            break;
          case DataBuffer.TYPE_FLOAT:
            break;
          case DataBuffer.TYPE_DOUBLE:
            break;
          default:
            break;
        }

      } else if (sm instanceof SinglePixelPackedSampleModel) {
        switch (sm.getDataType()) {
          case DataBuffer.TYPE_BYTE:
            break;
          case DataBuffer.TYPE_USHORT:
            break;
          case DataBuffer.TYPE_SHORT:
            break;
          case DataBuffer.TYPE_INT:
            // Any int-typed single-pixel-packed source gets this scanline, with no translate
            // check.
            return new Scanline.IntegerSinglePixelPackedScanline(srcR, dstR, length);
          case DataBuffer.TYPE_FLOAT:
            break;
          case DataBuffer.TYPE_DOUBLE:
            break;
          default:
            break;
        }
      } else if (sm instanceof MultiPixelPackedSampleModel) {
        MultiPixelPackedSampleModel mppSm = (MultiPixelPackedSampleModel) sm;

        switch (sm.getDataType()) {
          case DataBuffer.TYPE_BYTE:
            // Only 1 bit per pixel is special-cased; 2- and 4-bit packed data use the generic
            // scanline.
            if (mppSm.getPixelBitStride() == 1) {
              return new Scanline.ByteBiLevelPackedScanline(srcR, dstR, length);
            }
            break;
          case DataBuffer.TYPE_USHORT:
            break;
          case DataBuffer.TYPE_SHORT:
            break;
          case DataBuffer.TYPE_INT:
            break;
          case DataBuffer.TYPE_FLOAT:
            break;
          case DataBuffer.TYPE_DOUBLE:
            break;
          default:
            break;
        }
      }
    }

    // if nothing else fits in, we just go with the generic one
    return new Scanline.GenericRasterScanline(srcR, dstR, length, getBitsPerChannel(), inputFilter);
  }

  /** Asserts that these two 'sample models' are compatible with each other. */
  private static void assertCompatibility(SampleModel srcSm, SampleModel dstSm) {
    // The sample model classes must match or one must extend the other, so different layouts fail
    // here before any data is read.
    if (!srcSm.getClass().isAssignableFrom(dstSm.getClass()) && !dstSm.getClass().isAssignableFrom(srcSm.getClass())) {
      throw new IllegalArgumentException("Incompatible src/dst sample models");
    }
    if (srcSm.getNumBands() != dstSm.getNumBands()) {
      throw new IllegalArgumentException("Incompatible src/dst number of bands");
    }
    if (srcSm.getDataType() != dstSm.getDataType()) {
      throw new IllegalArgumentException("Incompatible src/dst data type");
    }
  }

  /**
   * Can be used to disable the 'optimized scanlines' (such as {@link Scanline.ByteBGRScanline}) that read straight
   * from the underlying data of the src raster.
   *
   * @param flag
   *          if <code>true</code> the scaler may use optimized scan line implementations where suitable.
   */
  public void setUseOptimizedScanlines(boolean flag) {
    useOptimizedScanlines = flag;
  }

  public boolean isUseOptimizedScanlines() {
    return useOptimizedScanlines;
  }

  public void setUse3ComponentScanlines(boolean use3ComponentScanlines) {
    this.use3ComponentScanlines = use3ComponentScanlines;
  }

  public boolean isUse3ComponentScanlines() {
    return use3ComponentScanlines;
  }

  public void setInputFilter(Scanline.ScanlineFilter inputFilter) {
    this.inputFilter = inputFilter;
  }

  public Scanline.ScanlineFilter getInputFilter() {
    return inputFilter;
  }

  /**
   * Calculates the (rough) maximum bounds that are needed to be read from the source-image for resizing the given dst.
   * Rounds the support region to the next wider pixel bounds.
   *
   * @param dstBounds
   *          a set of coordinates in destination pixel coordinate space to be scaled to bounds in source image's pixel
   *          space. This will also enlarge the rectangle by the given support and blur of the filter.
   * @return the bounds needed to be read from the source image to recompute the pixels in the given destination bounds.
   */
  public Rectangle dstToSrcBounds(Rectangle dstBounds) {
    // the projected source bounds are extended via dilation by the filter's support and blur
    return Rectangles.enlargeToGrid(Rectangles.dilate(super.dstBoundsToSrcBounds(dstBounds),
                                                      getSupport() + getBlur(), getSupport() + getBlur()));
  }
}
