package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.BandedRenderedImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ByteMultiPixelPackedRenderedImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.InterleavedRenderedImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.SinglePixelPackedRenderedImage;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.util.Arrays;

/**
 * Rable for uncompressed image data streams.
 */
public class UncompressedDataRable extends StreamFactoryRable {

  /**
   * Distance between subsequent scanlines, in data elements of {@link #dataType}
   */
  private final int scanlineStride;

  /**
   * Bits per component. {@link UncompressedDataRable} supports arbitrary bit
   * per component sizes. However, encoding must correspond to the layout. If
   * tightly packed, this means that relevant bits must be MSB aligned.
   */
  private final int[] bitsPerComponent;

  /**
   * Color space defining the number of components and their interpretation
   */
  private final ColorSpace colorSpace;

  /**
   * Transparency type. If {@link Transparency#OPAQUE} then there must be one
   * component for each color channel. Otherwise there must be one additional
   * component carrying the transparency.
   */
  private final int transparency;

  /**
   * {@link DataType} this rable should be interpreted as. Note that
   * {@link #dataType} is not necessarily equivalent to the underlying type
   * used to encode the streams.
   */
  private final DataType dataType;

  /**
   * The concrete {@link SampleLayout} of the data
   */
  private final SampleLayout sampleLayout;

  /**
   * The offsets each data element in an interleaved stream
   */
  private final int[] bandOffsets;

  /**
   * The streams providing the uncompressed pixel data. Usually just one stream
   * is sufficient. However, for image layouts like
   * {@link SampleLayout#BANDED}, multiple streams (one per band) are required
   * here
   */
  private final SeekableInputStream[] streams;

  /**
   * Whether the alpha component is pre-multiplied
   */
  private final boolean isAlphaPremultiplied;

  /**
   * Band masks (similar to {@link java.awt.image.DirectColorModel}), one entry
   * per component.
   */
  private final int[] bandMasks;

  /**
   * The stride between subsequent pixels in an interleaved stream
   */
  private final int pixelStride;

  /**
   * Defines the image layout of uncompressed data streams
   */
  public static enum SampleLayout {

    /**
     * Each band is stored separately, in its own stream
     */
    BANDED,

    /**
     * Pixel interleaved data model
     */
    PIXEL_INTERLEAVED,

    /**
     * Single-pixel packing model: all components of one pixel are packed into
     * one data element
     */
    PACKED_SINGLE_PIXEL,

    /**
     * Low-bit-depth multi-pixel-per-byte model
     */
    PACKED_MULTI_PIXEL,

    /**
     * Components are packed tightly with rows aligned to data elements. The
     * concrete layout is determined from the component sizes.
     */
    PACKED_TIGHTLY_ROW_ALIGNED;
  }

  /**
   * Value is derived from {@link DataBuffer}
   */
  public static enum DataType {

    /** size must be less or equal 8 */
    BYTE(DataBuffer.TYPE_BYTE, 8),

    /** size must be less or equal 16 */
    USHORT(DataBuffer.TYPE_USHORT, 16),

    /** size must be less or equal 16 */
    SHORT(DataBuffer.TYPE_SHORT, 16),

    /** size must be less or equal 32 */
    INT(DataBuffer.TYPE_INT, 32),

    FLOAT(DataBuffer.TYPE_FLOAT, 32),
    DOUBLE(DataBuffer.TYPE_DOUBLE, 64),

    ULONG(32, 64);

    public final int awtType;
    public final int bitsPerElement;
    public final int bytesPerElement;

    private DataType(int awtType, int maxBitsPerSample) {
      this.awtType = awtType;
      this.bitsPerElement = maxBitsPerSample;
      // Rounds the maximum sample size up to whole bytes, so 8 gives 1, 16 gives 2, 32 gives 4 and
      // 64 gives 8.
      bytesPerElement = (maxBitsPerSample + 7) / 8;
    }
  }

  /**
   * Given a sequence of bit counts, calculate the MSB aligned masks.
   * 
   * @param bitsPerComponent
   *          MSB aligned
   * @param dataTypeSize
   *          bits
   * @return value similar to <code>bitsPerComponent</code>. Offsets are equal to
   *         that in <code>bitsPerComponent</code> and determine the MSB.
   */
  protected static int[] calcMSBAlignedBandMasks(int[] bitsPerComponent, int dataTypeSize) {
    // The first component takes the topmost bits, so the widths are expected to add up to no more
    // than dataTypeSize. Example: widths {5, 6, 5} with 16 bits give offsets 11, 5, 0 and masks
    // 0xF800, 0x07E0, 0x001F.
    int[] masks = new int[bitsPerComponent.length];

    int offset = dataTypeSize;
    for (int i = 0; i < masks.length; i++) {
      offset -= bitsPerComponent[i];
      masks[i] = ((1 << bitsPerComponent[i]) - 1) << offset;
    }

    return masks;
  }

  /**
   * Given a sequence of bit counts, calculate the LSB aligned masks.
   * 
   * @param bitsPerComponent
   *          MSB aligned
   * @return value similar to <code>bitsPerComponent</code> but with LSB aligned
   *         offsets
   */
  protected static int[] calcLSBAlignedBandMasks(int[] bitsPerComponent) {
    // The first component takes the lowest bits. Example: widths {5, 6, 5} give masks 0x001F,
    // 0x07E0, 0xF800.
    int[] masks = new int[bitsPerComponent.length];
    int offset = 0;

    for (int i = 0; i < masks.length; i++) {
      masks[i] = ((1 << bitsPerComponent[i]) - 1) << offset;
      offset += bitsPerComponent[i];
    }
    return masks;
  }

  /**
   * {@link #UncompressedDataRable(Dimension, DataType, SampleLayout, int[], int[], int[], int, int, SeekableInputStream[], ColorSpace, int, boolean)}
   * for tightly packed byte data. The concrete layout is determined from the
   * <code>singleComponentBits</code>, which must satisfy the bit widths or an
   * {@link IllegalArgumentException} is raised
   * 
   * @param singleComponentBits
   *          The bit widths of all components.
   * @param scanBytes
   *          The number of bytes between subsequent scanlines. The last
   *          scanline can be shorter than this, but must still fit.
   */
  public UncompressedDataRable(Dimension size, int[] singleComponentBits, int scanBytes,
      SeekableInputStream input, ColorSpace colorSpace, int transparency) {
    this(size, DataType.BYTE, SampleLayout.PACKED_TIGHTLY_ROW_ALIGNED, null, singleComponentBits,
        null, -1, scanBytes, new SeekableInputStream[] { input }, colorSpace, transparency,
        false);
  }

  /**
   * {@link #UncompressedDataRable(Dimension, DataType, SampleLayout, int[], int[], int[], int, int, SeekableInputStream[], ColorSpace, int, boolean)}
   * hosting a single input stream only
   */
  public UncompressedDataRable(Dimension size, DataType dataType, SampleLayout sampleLayout,
      int[] offsets, int[] bitsPerComponent, int scanBytes, SeekableInputStream input,
      ColorSpace colorSpace, int transparency, boolean isAlphaPremultiplied) {
    this(size, dataType, sampleLayout, offsets, bitsPerComponent, null, -1, scanBytes,
        new SeekableInputStream[] { input }, colorSpace, transparency, isAlphaPremultiplied);
  }

  /**
   * @param size
   *          The size in pixels
   * @param dataType
   *          The image data type (defines the maximum pixel size and the data
   *          element size on the stream). Typically {@link DataType#BYTE} is
   *          sufficient for bit quantities below 8. However for e.g.
   *          {@link SampleLayout#PACKED_SINGLE_PIXEL} a fitting larger
   *          {@link DataType} should be selected.
   * @param sampleLayout
   *          The pixel layout on the stream. See {@link SampleLayout} for
   *          details
   * @param offsets
   *          The band offsets, or <code>null</code> to derive them from the
   *          layout
   * @param bitsPerComponent
   *          The bits of each component. If <code>null</code> then
   *          <code>bandMasks</code> must be non <code>null</code>.
   *          <code>colorSpace.getNumComponents() +
   *          (transparency != Transparency.OPAQUE ? 1 : 0) == bitsPerComponent.length</code>
   * @param bandMasks
   *          Alternative to <code>bitsPerComponent</code> but more compact for
   *          {@link SampleLayout#PACKED_SINGLE_PIXEL}. Must have the same number
   *          of entries as <code>bitsPerComponent</code>.
   * @param singlePixelSize
   *          The stride between subsequent pixels. If not positive, the number
   *          of components is used.
   * @param singleScanStride
   *          The number of data elements between subsequent scanlines. The last
   *          scanline can be shorter than this, but must hold all its pixels
   * @param input
   *          The input streams. Usually one single stream is sufficient. For
   *          {@link SampleLayout#BANDED} multiple streams (one per band) are
   *          needed.
   * @param colorSpace
   *          The color space that will be applied
   * @param transparency
   *          The transparency style. See {@link java.awt.image.ColorModel}
   * @param isAlphaPremultiplied
   *          Whether the input is in pre-multiplied alpha
   */
  public UncompressedDataRable(Dimension size, DataType dataType, SampleLayout sampleLayout,
      int[] offsets, int[] bitsPerComponent, int[] bandMasks, int singlePixelSize,
      int singleScanStride, SeekableInputStream[] input, ColorSpace colorSpace, int transparency,
      boolean isAlphaPremultiplied) {
    // Only the first stream is handed to the superclass. An empty array already fails here with an
    // index exception, before the stream count check below is reached.
    super(size, input[0]);

    this.isAlphaPremultiplied = isAlphaPremultiplied;
    this.streams = input;
    this.colorSpace = colorSpace;
    this.transparency = transparency;

    // One band per color component, plus one for alpha unless opaque. For example, RGB with alpha
    // expects 4 bands.
    int nrOfExpectedBands = colorSpace.getNumComponents();
    if (transparency != Transparency.OPAQUE) { // alpha in image
      nrOfExpectedBands++;
    }

    boolean masksFromBits = null == bandMasks;
    if (null == bitsPerComponent && null == bandMasks) {
      throw new IllegalArgumentException("Need either bitsPerComponent or bandMasks");
    }
    // If only widths are given, the masks are made MSB aligned in the width of the requested data
    // type. If only masks are given, the widths are the number of set bits in each mask.
    if (null == bitsPerComponent || null == bandMasks) { // need to deduce the other
      if (null == bandMasks) {
        bandMasks = calcMSBAlignedBandMasks(bitsPerComponent, dataType.bitsPerElement);
      }
      if (null == bitsPerComponent) {
        bitsPerComponent = countBits(bandMasks);
      }
    }
    else if (!Arrays.equals(bitsPerComponent, countBits(bandMasks))) {
      // Only the bit counts are compared, not the mask positions, so masks at any offset pass if
      // their widths match.
      throw new IllegalArgumentException(
          "Supplied bitsPerComponent does not match also supplied bandMasks");
    }

    if (bitsPerComponent.length < nrOfExpectedBands) {
      throw new IllegalArgumentException(
          "Not enough components for the selected ColorSpace and transparency");
    }
    if (bitsPerComponent.length > nrOfExpectedBands) {
      throw new IllegalArgumentException(
          "Too many components for the selected ColorSpace and transparency");
    }

    // interleave at pixel granularity
    if (singlePixelSize <= 0) {
      // The stride is counted in data elements, so the default packs the components of one pixel
      // side by side, e.g. 3 elements per RGB pixel.
      singlePixelSize = bitsPerComponent.length;
    }
    pixelStride = singlePixelSize;

    // determine number of bits per pixel
    int pixelStorageBits = 0;
    for (int bitsInBand : bitsPerComponent) {
      pixelStorageBits += bitsInBand;
    }

    if (input.length < 1) {
      throw new IllegalArgumentException("Need at least one stream");
    }
    // Banded data may carry more streams than bands, but never fewer.
    if (sampleLayout != SampleLayout.BANDED && input.length > 1) {
      throw new IllegalArgumentException(
          "Multiple streams are only allowed with the banded sample format");
    }
    if (sampleLayout == SampleLayout.BANDED && input.length < nrOfExpectedBands) {
      throw new IllegalArgumentException("Not enough band streams for all components");
    }

    // try to determine the concrete layout
    layoutSwitch: switch (sampleLayout) {
      case PACKED_TIGHTLY_ROW_ALIGNED:
        // not much to check here much since we can only rely on the correctness of the given
        // "scanlineStride"

        // However guess the real layout
        if (bitsPerComponent.length == 1) { // single band
          // The labeled break is required here: a plain break would only leave this inner switch
          // and fall through to the checks below.
          switch (pixelStorageBits) {
            case 1:
            case 2:
            case 4:
              sampleLayout = SampleLayout.PACKED_MULTI_PIXEL;
              break layoutSwitch;
            case 8:
            case 16:
            case 32:
              sampleLayout = SampleLayout.PIXEL_INTERLEAVED;
              break layoutSwitch;
          }
        }

        // The whole pixel fills exactly one data element, e.g. widths {5, 6, 5} with USHORT or {3,
        // 3, 2} with BYTE.
        if (pixelStorageBits == dataType.bitsPerElement) {
          sampleLayout = SampleLayout.PACKED_SINGLE_PIXEL;
          break;
        }

        // maybe it is pixel interleaved after all
        // limit checks to the most common, simple case
        if (bitsPerComponent[0] == dataType.bitsPerElement) {
          boolean equalBitWidths = true;
          for (int i = 1; i < bitsPerComponent.length && equalBitWidths; i++) {
            equalBitWidths &= bitsPerComponent[0] == bitsPerComponent[i];
          }

          if (equalBitWidths) {
            sampleLayout = SampleLayout.PIXEL_INTERLEAVED;
            break;
          }
        }

        // Anything not resolved above stays PACKED_TIGHTLY_ROW_ALIGNED, and this is accepted for
        // BYTE only.
        if (dataType != DataType.BYTE) {
          throw new IllegalArgumentException("Tight packing can be used with byte-size data only");
        }
        break;

      case PACKED_MULTI_PIXEL:
        // sensible only for bandstride = 1
        if (bitsPerComponent.length > 1) {
          throw new IllegalArgumentException(
              "Multi-pixel packing does not support pixels with more than one component");
        }
        if (dataType != DataType.BYTE) {
          throw new IllegalArgumentException("Multi-pixel packing supports 8-bit sized data only");
        }
        if (pixelStorageBits > dataType.bitsPerElement) {
          throw new IllegalArgumentException(
              "Multi-pixel packing does not support pixels spanning multiple data elements");
        }
        // The byte must hold a whole number of pixels. Widths 1, 2, 4 and 8 pass, but 3 fails
        // because 8 % 3 = 2.
        if (dataType.bitsPerElement % pixelStorageBits > 0) {
          /*
           * The data type element (8 bits: byte) containing the pixels of a pixel packed environment
           * must be a multiple of the pixel size (4, 2 or 1 bit)
           */
          throw new IllegalArgumentException(
              "Multi-pixel packing requires the data size (bits) to be a multiple of the pixel size");
        }
        break;
      case PACKED_SINGLE_PIXEL:
        if (pixelStorageBits > dataType.bitsPerElement) {
          // Example: widths {8, 8, 8, 8} on BYTE need 32 bits and are promoted to INT. A 400 byte
          // stride then becomes 400 / (32 / 8) = 100 elements. Integer division drops any
          // remainder.
          DataType promotedDataType = tryPromoteDataType(dataType, pixelStorageBits);
          if (promotedDataType != dataType) {
            // the stride is counted in data elements, so it shrinks with larger elements
            singleScanStride /= (promotedDataType.bitsPerElement / dataType.bitsPerElement);
            dataType = promotedDataType;
            if (masksFromBits) {
              bandMasks = calcMSBAlignedBandMasks(bitsPerComponent, dataType.bitsPerElement);
            }
          }
        }

        // If the pixel is wider than 32 bits, promotion left the type unchanged and the pixel is
        // rejected here.
        if (pixelStorageBits > dataType.bitsPerElement) {
          throw new IllegalArgumentException(
              "Pixel packing does not support pixels spanning multiple data elements");
        }
        break;
    }

    this.bitsPerComponent = bitsPerComponent;
    this.bandMasks = bandMasks;

    // Given offsets are stored as is, not copied.
    bandOffsets = offsets != null ? offsets : createOffsets(bitsPerComponent.length, sampleLayout);
    this.dataType = dataType;
    scanlineStride = singleScanStride;
    this.sampleLayout = sampleLayout;
  }

  @Override
  public Rable createSnapshot() {
    // The layout, data type and stride are the resolved ones, and pixelStride is already positive.
    // Re-running the constructor therefore leaves them unchanged and does not divide the stride a
    // second time. The arrays and streams are shared with the snapshot.
    return new UncompressedDataRable(size, dataType, sampleLayout, bandOffsets, bitsPerComponent,
        bandMasks, pixelStride, scanlineStride, streams, colorSpace, transparency,
        isAlphaPremultiplied);
  }

  /**
   * Counts set bits whether or not they are contiguous, e.g. 0xF800 gives 5.
   */
  private int[] countBits(int[] masks) {
    int[] bits = new int[masks.length];
    for (int i = 0; i < bits.length; i++) {
      int n = 0;
      // clear the lowest set bit until none is left
      for (int mask = masks[i]; mask != 0; mask &= mask - 1) {
        n++;
      }
      bits[i] = n;
    }

    return bits;
  }

  /**
   * Returns the smallest data type able to hold <code>pixelStorageBits</code>
   * bits.
   * 
   * @param currentDataType
   *          Real data type used on disk but insufficient for bits on disk
   * @return <code>currentDataType</code> if no data type is large enough
   */
  private DataType tryPromoteDataType(DataType currentDataType, int pixelStorageBits) {
    // pixel too wide, try to auto promote
    if (pixelStorageBits <= 8) {
      // Returns the smallest fitting type. 16 bit pixels get the unsigned USHORT, never SHORT.
      return DataType.BYTE;
    }
    else if (pixelStorageBits <= 16) {
      return DataType.USHORT;
    }
    else if (pixelStorageBits <= 32) {
      return DataType.INT;
    }

    // The caller only calls this for pixels wider than the current type, so this fallback means no
    // type is wide enough.
    return currentDataType;
  }

  /**
   * Interleaved components sit at consecutive element offsets 0, 1, 2 and so on. Every other
   * layout gets all zeros.
   */
  private int[] createOffsets(int length, SampleLayout sampleLayout2) {
    switch (sampleLayout2) {
      case PIXEL_INTERLEAVED:
        int[] offsets = new int[length];
        for (int i = 0; i < offsets.length; i++) {
          offsets[i] = i;
        }
        return offsets;
    }

    return new int[length];
  }

  @Override
  public RenderedImage createRendering(RenderingHints hints) {
    // Any layout and type pairing not listed here, including FLOAT, DOUBLE, ULONG and an
    // unresolved PACKED_TIGHTLY_ROW_ALIGNED, ends in the exception below.
    switch (sampleLayout) {
      case PACKED_MULTI_PIXEL: {
        switch (dataType) {
          case BYTE:
            return new ByteMultiPixelPackedRenderedImage(streams[0], getSize(), scanlineStride,
                bitsPerComponent[0], colorSpace);
        }
        break;
      }
      case PACKED_SINGLE_PIXEL: {
        switch (dataType) {
          case BYTE:
          case SHORT:
          case USHORT:
          case INT:
            return new SinglePixelPackedRenderedImage(streams[0], getSize(), scanlineStride,
                bandMasks, colorSpace, transparency, isAlphaPremultiplied(), dataType);
        }
        break;
      }
      case BANDED: {
        switch (dataType) {
          case BYTE:
          case SHORT:
          case USHORT:
          case INT:
            return new BandedRenderedImage(streams, getSize(), scanlineStride, bitsPerComponent,
                colorSpace, transparency, isAlphaPremultiplied(), dataType);
        }
        break;
      }
      case PIXEL_INTERLEAVED: {
        switch (dataType) {
          case BYTE:
          case SHORT:
          case USHORT:
          case INT:
            return new InterleavedRenderedImage(streams[0], getSize(), pixelStride, scanlineStride,
                bitsPerComponent, colorSpace, transparency, isAlphaPremultiplied(), bandOffsets,
                dataType);
        }
        break;
      }
    }

    throw new UnsupportedOperationException(
        sampleLayout + " data of type " + dataType + " not yet supported");
  }

  /**
   * @return the scanlineStride
   */
  public int getScanlineStride() {
    return scanlineStride;
  }

  /**
   * @return the bitsPerComponent
   */
  public int[] getBitsPerComponent() {
    // This returns the internal array itself, so changes by the caller affect this instance and
    // its snapshots.
    return bitsPerComponent;
  }

  /**
   * @return the colorSpace
   */
  public ColorSpace getColorSpace() {
    return colorSpace;
  }

  /**
   * @return the transparency
   */
  public int getTransparency() {
    return transparency;
  }

  /**
   * @return the dataType
   */
  public DataType getDataType() {
    return dataType;
  }

  /**
   * @return the sampleLayout
   */
  public SampleLayout getSampleLayout() {
    return sampleLayout;
  }

  /**
   * @return the bandOffsets
   */
  public int[] getBandOffsets() {
    return bandOffsets;
  }

  /**
   * @return the streams
   */
  public SeekableInputStream[] getStreams() {
    return streams;
  }

  /**
   * @return the isAlphaPremultiplied
   */
  public boolean isAlphaPremultiplied() {
    return isAlphaPremultiplied;
  }
}
