/*
 * Builds raster tiles for an image whose colour components are stored as separate byte planes, one
 * input stream per component: three for RGB, four for CMYK. computeRect picks a decoding path by
 * compression type. JPG and LZW decode each whole plane from position 0 while holding a lock on
 * its stream, then copy out the requested rectangle. Uncompressed planes are read in place, with a
 * seek to the start of each row. Both copy routines interleave the result into three bytes per
 * pixel and convert CMYK to RGB on the way.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.codec.LZWInputStream;
import com.belsatro.jadice.document.internal.model.renderable.MultiBand24BppRable;
import com.belsatro.jadice.document.internal.model.renderable.MultiBand24BppRable.ColorEncoding;
import com.belsatro.jadice.document.internal.model.renderable.MultiBand24BppRable.CompressionType;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.j2d.ImageRenderException;
import com.belsatro.jadice.document.io.ByteArrayBuffer;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * A {@link RenderedImage} of a 24 bpp (Bits Per Pixel), multi band (RGB or CMYK) image.
 */
public class MultiBand24BppRenderedImage extends BaseRenderedImage {

  // TODO: The ColorModel should be inferred from the ColorSpace
  // TODO: document: There may be 3 or 4 Components, depending on whether this is an RGB or CYMK image

  private final SeekableInputStream[] input;
  /**
   * Row width shared by every plane; each plane holds one byte per pixel, so pixel (x, y) is at
   * index y * scanlineStride + x.
   */
  private final int scanlineStride;
  private final CompressionType compression;
  private final ColorEncoding encoding;
  private final ColorModel colorModel;
  private final SampleModel sampleModel;

  /**
   * Creates an {@link MultiBand24BppRenderedImage} out of the given input.
   * 
   * @param input
   *          The input to base this image on.
   * @param imageSize
   *          The size of the image.
   * @param compression
   *          The used compression type
   * @param encoding
   *          The actual color encoding
   * 
   * @see MultiBand24BppRable
   */
  public MultiBand24BppRenderedImage(SeekableInputStream[] input, Dimension imageSize, CompressionType compression, ColorEncoding encoding) {
    super();

    // compression and encoding are not checked here; a null or unsupported value only fails when a
    // tile is computed.
    if ((input == null) || (imageSize == null)) throw new IllegalArgumentException(
        "None of the arguments may be null");

    this.input = input;
    this.scanlineStride = imageSize.width;
    this.compression = compression;
    this.encoding = encoding;

    setSize(imageSize.width, imageSize.height);

    this.colorModel = generateColorModel();
    this.sampleModel = generateSampleModel();
  }

  private ColorModel generateColorModel() {
    // Three opaque 8-bit sRGB bands with no alpha; this matches the output of create24BPPRaster,
    // which also holds CMYK input after it has been converted to RGB.
    return new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false,
        false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
  }

  private SampleModel generateSampleModel() {
    // The 1x1 image is only a template from which to take a three-byte interleaved sample model.
    BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
    return img.getSampleModel();
  }

  @Override
  protected Raster computeRect(Rectangle rect) {
    WritableRaster raster = null;

    try {
      if (compression == CompressionType.JPG) {
        raster = initBandImageDataJPG(rect);
      } else if (compression == CompressionType.LZW) {
        raster = initBandImageDataLZW(rect);
      } else if (compression == CompressionType.NONE) {
        raster = initBandImageDataUncompressed(rect);
      } else {
        // A null compression also ends up here.
        throw new IllegalArgumentException("Compression not supported: " + compression);
      }
    } catch (IOException x) {
      // Seek, read and decode failures from every path are rethrown as an ImageRenderException.
      throw new ImageRenderException(RenderLogMessages.IRIF_RASTER_CREATE_ERROR, x);
    }

    return raster;
  }

  private WritableRaster initBandImageDataJPG(Rectangle rect) throws IOException {
    // Decoded planes are kept in stream order, so index 0..2 (or 0..3) matches R,G,B or C,M,Y,K.
    byte[][] imageData = new byte[input.length][];

    for (int i = 0; i < input.length; i++) {
      SeekableInputStream in = input[i];
      // JPEG decompression is a resource hungry process. Thus we prevent multiple RenderThreads receiving tiles of the
      // same image from decompressing multiple times...
      synchronized (in) {
        // The stream is shared by all tile requests, so it is rewound and the whole plane is
        // decoded again for every tile, even though only rect is copied out.
        in.seek(0);
        imageData[i] = uncompressJPG(in);
      }
    }

    return create24BPPRaster(rect, imageData);
  }

  private WritableRaster initBandImageDataLZW(Rectangle rect) throws IOException {
    byte[][] imageData = new byte[input.length][];

    for (int i = 0; i < input.length; i++) {
      SeekableInputStream in = input[i];
      // Decompression is a resource hungry process. Thus we prevent multiple RenderThreads receiving tiles of the
      // same image from decompressing multiple times...
      synchronized (in) {
        in.seek(0);
        imageData[i] = uncompressLZW(in);
      }
    }

    return create24BPPRaster(rect, imageData);
  }

  private WritableRaster create24BPPRaster(Rectangle rect, byte[][] imageData) {
    // Three bytes per tile pixel; a 10x4 tile needs 120 bytes.
    DataBufferByte targetData = new DataBufferByte(rect.width * rect.height * 3, 1);
    byte[] dest = targetData.getData();

    if (this.encoding == ColorEncoding.CMYK) {
      byte[] cData = imageData[0];
      byte[] mData = imageData[1];
      byte[] yData = imageData[2];
      byte[] kData = imageData[3];

      for (int y = 0; y < rect.height; y++) {
        // Start of this tile row inside the full plane, e.g. rect.x = 5, rect.y = 2, y = 1, stride
        // 100 gives 5 + 3 * 100 = 305.
        int offset = rect.x + ((rect.y + y) * scanlineStride);

        for (int x = 0; x < rect.width; x++) {
          // Storage order of the components of one pixel is R,G,B
          int o = (y * rect.width + x) * 3;

          // Masking with 0xFF turns the signed byte into 0..255 before it is scaled to 0..1.
          float c = (0xFF & cData[offset + x]) / 255f;
          float m = (0xFF & mData[offset + x]) / 255f;
          float j = (0xFF & yData[offset + x]) / 255f;
          float k = (0xFF & kData[offset + x]) / 255f;

          // Simple CMYK to RGB conversion; full black (k = 1) yields black.
          dest[o + 0] = (byte) (255 * (1d - Math.min(1d, c * (1f - k) + k)));
          // Each channel is 255 * (1 - min(1, v * (1 - k) + k)); for m = 0.5 and k = 0.5 this
          // gives 0.75, so green is truncated to 63.
          dest[o + 1] = (byte) (255 * (1d - Math.min(1d, m * (1f - k) + k)));
          dest[o + 2] = (byte) (255 * (1d - Math.min(1d, j * (1f - k) + k)));
        }
      }
    } else if (this.encoding == ColorEncoding.RGB) {
      byte[] rData = imageData[0];
      byte[] gData = imageData[1];
      byte[] bData = imageData[2];

      for (int y = 0; y < rect.height; y++) {
        int offset = rect.x + ((rect.y + y) * scanlineStride);

        for (int x = 0; x < rect.width; x++) {
          // Storage order of the components of one pixel is R,G,B
          int o = (y * rect.width + x) * 3;

          // RGB bytes are copied unchanged; the mask followed by the cast leaves the byte value as
          // it was.
          dest[o + 0] = (byte) (0xFF & rData[offset + x]);
          dest[o + 1] = (byte) (0xFF & gData[offset + x]);
          dest[o + 2] = (byte) (0xFF & bData[offset + x]);
        }
      }
    } else {
      throw new IllegalArgumentException("Color encoding not supported: " + this.encoding);
    }

    // Pixel stride 3, row stride rect.width * 3 and band offsets 0, 1, 2, so band 0 is red; the
    // raster starts at rect's origin so that tile coordinates match image coordinates.
    return Raster.createInterleavedRaster(targetData, rect.width, rect.height, rect.width * 3, 3, new int[] { 0,
        1, 2 }, rect.getLocation());
  }

  private byte[] uncompressJPG(SeekableInputStream in) throws IOException {
    Iterator<?> it = ImageIO.getImageReaders(in);

    if (!it.hasNext()) {
      // UnsupportedEncodingException is an IOException, so computeRect reports a missing reader as
      // a render failure.
      throw new UnsupportedEncodingException("No image reader found");
    }

    ImageReader reader = (ImageReader) it.next();

    try {
      reader.setInput(in);

      // Only the first image (getMinIndex) is read, and its backing byte array becomes the plane;
      // create24BPPRaster indexes it as one byte per pixel with rows of scanlineStride.
      DataBuffer dataBuffer = reader.read(reader.getMinIndex()).getRaster().getDataBuffer();

      byte[] bytes = null;

      if (dataBuffer instanceof DataBufferByte) {
        bytes = ((DataBufferByte) dataBuffer).getData();
      } else {
        // Buffers with samples that are not bytes are rejected instead of being converted.
        throw new IllegalArgumentException("No data buffer available");
      }

      return bytes;
    } finally {
      // The reader is released even when reading throws.
      reader.dispose();
    }
  }

  private byte[] uncompressLZW(SeekableInputStream in) throws IOException {
    LZWInputStream lzwIn = new LZWInputStream(in);
    ByteArrayBuffer decompressed = new ByteArrayBuffer();
    byte[] buffer = new byte[4096];
    int read;

    // Reads in 4 KB chunks until read returns a negative count, so the whole decompressed plane is
    // held in memory.
    while ((read = lzwIn.read(buffer)) >= 0) {
      decompressed.append(buffer, 0, read);
    }

    return decompressed.toByteArray();
  }

  private WritableRaster initBandImageDataUncompressed(Rectangle rect) throws IOException {
    // Fails before any stream is touched; the copy routine repeats the same check.
    if ((encoding != ColorEncoding.CMYK) && (encoding != ColorEncoding.RGB)) { throw new IllegalArgumentException(
        "Color encoding not supported: " + encoding); }

    // The raw planes are passed straight on and read row by row instead of being loaded whole.
    return create24BPPRaster(rect, input);
  }

  /**
   * Synchronized on this image because every tile moves the positions of the same shared streams;
   * without the lock, two tiles could read each other's rows.
   */
  private synchronized WritableRaster create24BPPRaster(Rectangle rect, SeekableInputStream[] imageData) throws IOException {
    DataBufferByte targetData = new DataBufferByte(rect.width * rect.height * 3, 1);
    byte[] dest = targetData.getData();

    if (this.encoding == ColorEncoding.CMYK) {
      SeekableInputStream cData = imageData[0];
      SeekableInputStream mData = imageData[1];
      SeekableInputStream yData = imageData[2];
      SeekableInputStream kData = imageData[3];

      for (int y = 0; y < rect.height; y++) {

        int offset = rect.x + ((rect.y + y) * scanlineStride);
        // Each plane is positioned at the row start, then read() moves forward one byte per pixel
        // across rect.width bytes.
        cData.seek(offset);
        mData.seek(offset);
        yData.seek(offset);
        kData.seek(offset);

        for (int x = 0; x < rect.width; x++) {
          // Storage order of the components of one pixel is R,G,B
          int o = (y * rect.width + x) * 3;

          // At end of stream read() returns -1, which the mask turns into 255.
          float c = (0xFF & cData.read()) / 255f;
          float m = (0xFF & mData.read()) / 255f;
          float j = (0xFF & yData.read()) / 255f;
          float k = (0xFF & kData.read()) / 255f;

          // Simple CMYK to RGB conversion; full black (k = 1) yields black.
          dest[o + 0] = (byte) (255 * (1d - Math.min(1d, c * (1f - k) + k)));
          dest[o + 1] = (byte) (255 * (1d - Math.min(1d, m * (1f - k) + k)));
          dest[o + 2] = (byte) (255 * (1d - Math.min(1d, j * (1f - k) + k)));
        }
      }
    } else if (this.encoding == ColorEncoding.RGB) {
      SeekableInputStream rData = imageData[0];
      SeekableInputStream gData = imageData[1];
      SeekableInputStream bData = imageData[2];

      for (int y = 0; y < rect.height; y++) {
        int offset = rect.x + ((rect.y + y) * scanlineStride);
        rData.seek(offset);
        gData.seek(offset);
        bData.seek(offset);

        for (int x = 0; x < rect.width; x++) {
          // Storage order of the components of one pixel is R,G,B
          int o = (y * rect.width + x) * 3;

          dest[o + 0] = (byte) (0xFF & rData.read());
          dest[o + 1] = (byte) (0xFF & gData.read());
          dest[o + 2] = (byte) (0xFF & bData.read());
        }
      }
    } else {
      throw new IllegalArgumentException("Color encoding not supported: " + this.encoding);
    }

    // Same interleaved layout as the in-memory variant.
    return Raster.createInterleavedRaster(targetData, rect.width, rect.height, rect.width * 3, 3, new int[] { 0,
        1, 2 }, rect.getLocation());
  }

  @Override
  public ColorModel getColorModel() {
    // The same model instances built in the constructor are returned on every call.
    return colorModel;
  }

  @Override
  public SampleModel getSampleModel() {
    return sampleModel;
  }

}
