package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.internal.codec.ccitt.CCITTDecompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.RLEDecompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.T42DDecompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.T4Decompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.T4Decompressor.EOLPolicy;
import com.belsatro.jadice.document.internal.codec.ccitt.T6Decompressor;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.renderable.RLERable.CompressionType;
import com.belsatro.jadice.document.internal.model.renderable.ResizeRable;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.j2d.op.RLEResize;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.render.FilterType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * A {@link RenderedImage} of an RLE (Run Length Encoded) image.
 * 
 */
public class RLERenderedImage extends BaseRenderedImage implements SourceSettable {

  /**
   * A single stateful decompressor is shared by all tiles. computeRect synchronizes on it around
   * seek and decode.
   */
  private final CCITTDecompressor decompressor;
  private final IndexColorModel colorModel;

  /**
   * srcSize is the size of the encoded data, while the image size set by setSize is the output
   * size. They differ when the image is scaled, and setSource changes srcSize in place.
   */
  private final Dimension srcSize;
  private final RenderingHints renderingHints;

  public RLERenderedImage(CompressionType compressionType, SeekableInputStream[] input, int options, boolean invert,
      RenderingHints renderingHints, int srcWidth, int srcHeight, int imageWidth, int imageHeight, Color startIndexColor,
      Color endIndexColor) {
    super();

    setSize(imageWidth, imageHeight);
    this.renderingHints = renderingHints;
    this.srcSize = new Dimension(srcWidth, srcHeight);

    this.colorModel = generateColorModel(startIndexColor, endIndexColor);

    this.decompressor = createDecompressor(compressionType, srcSize, input, options, invert);
  }

  private CCITTDecompressor createDecompressor(CompressionType compressionType, Dimension imageSize,
      SeekableInputStream[] input, int options, boolean invert) {
    int height = imageSize.height;
    int width = imageSize.width;

    // Each stream is wrapped as a view starting at offset 0 with length Long.MAX_VALUE, so no
    // length limit is imposed.
    final SeekableInputStream[] wrappedInput = wrapStreams(input);

    try {
      // A null compressionType makes this switch throw NullPointerException. Types without a case
      // fall through to UNSUPPORTED_COMPRESSION_TYPE.
      switch (compressionType) {
      case CCITT_T4:
        return new T4Decompressor(width, height, wrappedInput, options, invert);
      case CCITT_T4_2D:
        return new T42DDecompressor(width, height, wrappedInput, options, invert);
      case CCITT_T6:
      case MMR_INFOPRINT:
        return new T6Decompressor(width, height, wrappedInput, options, invert);
      case HUFFMAN_RLE:
        return new RLEDecompressor(width, height, wrappedInput, options, invert);
      }
    } catch (JadiceException x) {
      // The runtime exception keeps the message id and arguments and passes on the cause of the
      // checked exception.
      throw new JadiceRuntimeException(x.getMessageID(), x.getCause(), x.getArguments());
    }

    throw new JadiceRuntimeException(RenderLogMessages.UNSUPPORTED_COMPRESSION_TYPE, compressionType);
  }

  private SeekableInputStream[] wrapStreams(SeekableInputStream[] input) {
    SeekableInputStream[] wrappedInput = new SeekableInputStream[input.length];
    for (int i = 0; i < wrappedInput.length; i++) {
      wrappedInput[i] = new SubfileSeekableInputStream(input[i], 0, Long.MAX_VALUE);
    }
    return wrappedInput;
  }

  @Override
  protected Raster computeRect(Rectangle tileRectangle) {
    // Tiles may reach past the image. Only the part inside the bounds is decoded.
    final Rectangle destRect = tileRectangle.intersection(getBounds());

    if (destRect.isEmpty()) {
      // The intersection was empty: This tiles lies completely outside the
      // actual region we've been asked to create the data for.
      return Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 1, 1, 1, null);
    }

    // When the rectangle maps onto itself, source and target have the same scale here, and runs
    // can be copied without resampling.
    Rectangle srcRect = scaleToSource(destRect);

    synchronized (decompressor) {
      if (!srcRect.equals(destRect)) {
        // There has to be rescaling...
        return decompressAndRescale(destRect, srcRect);
      } else {
        return decompressUnscaled(destRect);
      }
    }
  }

  private Raster decompressUnscaled(Rectangle destRect) {
    // Unscaled decoding path
    WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, destRect.width, destRect.height, 1,
        destRect.getLocation());

    DataBufferByte buf = (DataBufferByte) raster.getDataBuffer();
    byte[] data = buf.getData();

    int dataPtr = 0;
    int length = destRect.width * destRect.height;
    try {
      // The decompressor is positioned at the first requested source row. Each decode() call then
      // yields the runs of one row.
      decompressor.seek(destRect.y);

      int y = 0;
      int x = destRect.x;
      int maxx = destRect.width;

      while (y++ < destRect.height) {
        final CCITTDecompressor.RunData decode = decompressor.decode();
        int cur = 0;
        // Runs come as start/stop pairs in source x. Run pixels get palette index 0 and gaps
        // before them get index 255. Pixels after the last run keep the raster's initial value 0.
        for (int i = 0; i < decode.count; i += 2) {

          // Start of the run, clipped to the row
          int start = decode.runs[i] - x;
          // Only the upper end is clipped. A negative start or stop writes nothing because cur
          // starts at 0. Example: x = 100, run [80, 130] gives start -20, stop 30, so pixels 0 to
          // 29 get index 0.
          if (start > maxx) {
            start = maxx;
          }

          // End of the run, clipped to the row
          int stop = decode.runs[i + 1] - x;
          if (stop > maxx) {
            stop = maxx;
          }

          // pixels before the run
          while (cur < start) {
            data[dataPtr + (cur++)] = (byte) 0xff;
          }

          // pixels of the run
          while (cur < stop) {
            data[dataPtr + (cur++)] = (byte) 0x0;
          }
        }
        // Rows are packed with stride destRect.width, so this moves to the next row's first byte.
        dataPtr += destRect.width;
      }

      decompressor.emitValidationWarnings();
    } catch (JadiceException e) {
      // Fill the remaining pixels with a middle value
      while (dataPtr < length) {
        // (byte) -128 is index 128, the middle of the palette, about halfway between start and end
        // color. Filling starts at the failing row's first byte.
        data[dataPtr++] = (byte) -128;
      }
    }
    return raster;
  }

  private Raster decompressAndRescale(Rectangle destRect, Rectangle srcRect) {

    // Rescaling path
    double ratioH = ((double) getBounds().width) / srcSize.width;
    double ratioV = ((double) getBounds().height) / srcSize.height;

    RLEResize op = new RLEResize(srcSize.width, srcSize.height, ratioH, ratioV);

    if (renderingHints != null && renderingHints.containsKey(ResizeRable.KEY_FILTER_TYPE)) {
      op.setFilterType((FilterType) renderingHints.get(ResizeRable.KEY_FILTER_TYPE));
    }

    WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, destRect.width, destRect.height, 1,
        destRect.getLocation());

    // The resize op pulls rows from the shared decompressor itself. It runs inside computeRect's
    // lock on the decompressor.
    op.resize(decompressor, raster);
    decompressor.emitValidationWarnings();
    return raster;
  }

  @Override
  public ColorModel getColorModel() {
    return colorModel;
  }

  private IndexColorModel generateColorModel(Color startIndexColor, Color endIndexColor) {
    final byte[] rData = new byte[256];
    final byte[] gData = new byte[256];
    final byte[] bData = new byte[256];
    final byte[] aData = new byte[256];

    int a = startIndexColor.getRed();
    int b = startIndexColor.getGreen();
    int c = startIndexColor.getBlue();
    int d = startIndexColor.getAlpha();

    int hr = endIndexColor.getRed() - startIndexColor.getRed();
    int hg = endIndexColor.getGreen() - startIndexColor.getGreen();
    int hb = endIndexColor.getBlue() - startIndexColor.getBlue();
    int ha = endIndexColor.getAlpha() - startIndexColor.getAlpha();

    // The color for b/w or greyscale images is interpolated linearly between the given start and end color value
    for (int i = 0; i < 256; i++) {
      // Integer division truncates toward zero, and the ends are exact: index 0 is the start color
      // and index 255 the end color. Example: red from 255 to 0 gives index 128 a value of 255 +
      // (128 * -255) / 255 = 127.
      rData[i] = (byte) (a + (i * hr) / 255);
      gData[i] = (byte) (b + (i * hg) / 255);
      bData[i] = (byte) (c + (i * hb) / 255);
      aData[i] = (byte) (d + (i * ha) / 255);
    }

    return new IndexColorModel(8, 256, rData, gData, bData, aData);
  }

  @Override
  public SampleModel getSampleModel() {
    // A new single-band model with one byte per pixel is built on every call. It always spans the
    // whole image, not a tile.
    return new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, this.getWidth(), this.getHeight(), 1, this.getWidth(),
        new int[] { 0 });
  }

  /**
   * Returns the rectangle in source coordinates that the part described by the given tileRect would map to in the
   * source image.
   * 
   * @param tileRect
   *          the part of this image in this image's coordinate system.
   * @return the reference tileRect in this images source coordinate system.
   */
  protected Rectangle scaleToSource(Rectangle tileRect) {
    final int srcWidth = srcSize.width;
    final int srcHeight = srcSize.height;
    // Start coordinates are floored and end coordinates ceiled, so the source rectangle covers
    // every source pixel the tile touches. Example: output 1000 wide, source 2000, tile x 100 to
    // 150 gives source x 200 to 300.
    final int x = (int) Math.floor(tileRect.getX() * srcWidth / getWidth());
    final int y = (int) Math.floor(tileRect.getY() * srcHeight / getHeight());
    final int maxx = (int) Math.ceil(tileRect.getMaxX() * srcWidth / getWidth());
    final int maxy = (int) Math.ceil(tileRect.getMaxY() * srcHeight / getHeight());
    return new Rectangle(x, y, maxx - x, maxy - y);
  }

  /**
   * Returns the rectangle in target coordinates that the part described by the given tileRect would map to in the
   * target image.
   * 
   * @param tileRect
   *          the part of this image in this image's source coordinate system.
   * @param dstSize
   *          the size for the target image; currently not used.
   * @return the reference tileRect in this images target coordinate system.
   */
  protected Rectangle scaleToTarget(Rectangle tileRect, Dimension dstSize) {
    // TODO Take the dstSize into account if necessary...
    final double width = srcSize.getWidth();
    final double height = srcSize.getHeight();
    // This is the inverse mapping of scaleToSource, with the same floor-start and ceil-end
    // rounding.
    final int x = (int) Math.floor(tileRect.getX() * getWidth() / width);
    final int y = (int) Math.floor(tileRect.getY() * getHeight() / height);
    final int maxx = (int) Math.ceil(tileRect.getMaxX() * getWidth() / width);
    final int maxy = (int) Math.ceil(tileRect.getMaxY() * getHeight() / height);
    return new Rectangle(x, y, maxx - x, maxy - y);
  }

  /**
   * Lets you reset the input of the decompressor to a new one, e.g. for feeding this class with tile data.
   * 
   * @param input
   *          The new source of data
   * @param width
   *          The tiles width
   * @param height
   *          The tiles height
   */
  @Override
  @SuppressWarnings("hiding")
  public void setSource(SeekableInputStream[] input, int width, int height) {
    try {
      // srcSize is changed in place, so scaleToSource and the rescale ratios use the new size from
      // then on. The output size set by setSize stays the same.
      srcSize.width = width;
      srcSize.height = height;

      // Only input[0] is used as the new source.
      decompressor.setSource(width, height, new SeekableInputStream[] { new SubfileSeekableInputStream(input[0], 0,
          Long.MAX_VALUE) }, height);
    } catch (JadiceException x) {
      throw new JadiceRuntimeException(x.getMessageID(), x.getCause(), x.getArguments());
    }
  }

  /**
   * Sets the {@link EOLPolicy} for T4 decompressors. Does not have any effect otherwise.
   * 
   * @param policy
   *          the EOL policy to use
   */
  public void setEOLPolicy(EOLPolicy policy) {
    if (decompressor instanceof T4Decompressor) {
      ((T4Decompressor) decompressor).setEOLPolicy(policy);
    }
  }

  /**
   * Sets whether or not raster lines shall always be byte aligned.
   * 
   * @param byteAligned
   *          true if every new row is byte aligned
   */
  public void setRowsByteAligned(boolean byteAligned) {
    this.decompressor.setRowsByteAligned(byteAligned);
  }

}
