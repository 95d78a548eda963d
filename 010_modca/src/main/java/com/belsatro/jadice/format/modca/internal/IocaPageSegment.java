/*
 * Parses one IOCA image from a seekable stream and turns it into a render tree of containers and
 * images. init() seeks to the segment start and checks the begin byte. It then walks the command
 * records, storing size, encoding, bit depth, color and band parameters in the IocaParameter of
 * the open mask, tile or whole image, and collecting data segments until the end-of-content
 * command. doInitialize() reruns init() and hands the one data layout it found (one concatenated
 * block, per-band blocks, or a list of tiles) to createImage or the band helpers. The result is
 * wrapped in containers whose transforms scale pixels by 7200 per resolution unit. The resolution
 * and pixelSize fields set by init() are shared state that getSize() and the tile layout read, so
 * init() has to run first.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.Unit;
import com.belsatro.jadice.document.internal.codec.FillOrderInputStream;
import com.belsatro.jadice.document.internal.codec.LZWInputStream;
import com.belsatro.jadice.document.internal.codec.ccitt.CCITTDecompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.RLEDecompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.T42DDecompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.T4Decompressor;
import com.belsatro.jadice.document.internal.codec.ccitt.T6Decompressor;
import com.belsatro.jadice.document.internal.codec.jfif.JPEGStream;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.cs.ColorSpaceDeviceCMYK;
import com.belsatro.jadice.document.internal.model.renderable.BiLevelRable;
import com.belsatro.jadice.document.internal.model.renderable.ColorGradientRable;
import com.belsatro.jadice.document.internal.model.renderable.JFIFYCCkDecodeRable;
import com.belsatro.jadice.document.internal.model.renderable.MultiBand24BppRable;
import com.belsatro.jadice.document.internal.model.renderable.RLERable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.model.renderable.RawJPEGReaderRable;
import com.belsatro.jadice.document.internal.model.renderable.SingleBandRable;
import com.belsatro.jadice.document.internal.model.renderable.UncompressedDataRable;
import com.belsatro.jadice.document.internal.read.DefaultPageSegmentSource;
import com.belsatro.jadice.document.io.ByteArrayBuffer;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.IocaReader;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class IocaPageSegment extends AbstractPageSegment implements IocaConstants {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(IocaPageSegment.class);

  /**
   * Created only when ModcaUtils.useJpegColorFix() is true at class load;
   * applyJpegColorFixCompressed locks and uses it, and is reached only under that same condition.
   */
  private static MediaTracker mt = null;

  static{
    if (ModcaUtils.useJpegColorFix()) {
      mt = new MediaTracker(new Panel());
    }
  }

  /**
   * When true, banded LZW data is decoded and each band re-encoded as single-band JPEG before
   * rendering; when false, the LZW bands go straight to MultiBand24BppRable.
   */
  private static boolean optimizeBandedLZW = false;
  /**
   * When true, uncompressed banded data is re-encoded per band as JPEG before it reaches
   * MultiBand24BppRable; when false, the raw bands are passed through.
   */
  private static boolean optimizeBandedUncompressed = true;

  /**
   * Values collected from parameter commands. There is one instance for the whole image, one per
   * tile and one per transparency mask. A value of -1 marks a field no command has set; bit depth
   * starts at 1.
   */
  private class IocaParameter {
    /**
     * Horizontal and vertical resolution as two 16-bit values read from IMG_SIZE, later turned
     * into a Resolution by init().
     */
    private Dimension iocaResolution;
    private Dimension iocaPixelSize;
    private int iocaUnits = -1;
    private int iocaEncoding = -1;
    /**
     * Second byte of the ENCODING record; a value of 1 makes createImage try widening CCITT rows
     * to a byte boundary.
     */
    private int iocaRecId = -1;
    /**
     * Optional third ENCODING byte; any non-zero value is passed on as a reversed bit order, and
     * -1 is treated like 0.
     */
    private int iocaBitOrder = 0;
    private int iocaBpp = 1;
    private int iocaLutId = 0;
    private int iocaBandImgParamNumberOfBands = -1;
    /**
     * Bytes that follow the band count in BANDPARAMS; the band helpers compare its length with the
     * band count.
     */
    private byte[] iocaBandImgParamBitCount = null;
    private int iocaFlags = -1;
    private int iocaColorEncoding = -1;
    /**
     * Bytes from offset 5 onward of IDE_STRUCT; the JPEG path in createImage requires exactly
     * three of them.
     */
    private byte[] iocaNumBitsComponents = null;
    private boolean iocaAdditiveEncoding = true;
    private boolean iocaGrayEncoding = false;
    /**
     * Built from bytes 2 and 3 of BI_LEVEL_COLOR, or preset by the package constructor, and mapped
     * through ModcaColor for bi-level and CCITT images.
     */
    private int iocaColorCode = -1;
  }

  /**
   * One tile of a tiled image. Position and size come from 32-bit big-endian values, and the data
   * arrays are filled at END_TILE. Both arrays are cleared once initTileData has built the tile's
   * image.
   */
  private class IocaTile {
    IocaParameter parameter = new IocaParameter();
    IocaTransparencyMask mask = null;
    int xPosition = 0;
    int yPosition = 0;
    int width = 0;
    int height = 0;
    /**
     * A value of 2 halves the tile's resolution in initTileData, which doubles its rendered
     * extent; other values leave the image resolution unchanged.
     */
    int relResolution = 1;
    byte imgData[] = null;
    byte bandImgData[][] = null;
  }

  /**
   * While a mask is open, parameter commands write into its own IocaParameter, so mask settings
   * cannot overwrite those of the tile or the whole image.
   */
  private class IocaTransparencyMask {
    IocaParameter parameter = new IocaParameter();
    byte imgData[] = null;
  }

  /**
   * Result of init(). The end-of-content command sets exactly one of the three fields, chosen in
   * the order block, bands, tiles.
   */
  private class IocaImageData {
    byte iocaExtImageData[] = null;
    byte iocaBandImageData[][] = null;
    ArrayList<IocaTile> iocaTileData = null;
  }

  /**
   * Parameters of the whole image; createImage also reads its record id for the RIDIC check, even
   * while decoding a tile.
   */
  private final IocaParameter iocaParameter = new IocaParameter();
  /**
   * Stream position where the image starts; init() seeks back here on every call, so parsing can
   * be repeated on the same stream.
   */
  private final long filePointer;
  private Dimension pixelSize;
  private Resolution resolution;

  /**
   * Values handed in by the package constructor; init() uses them only as fallbacks or to correct
   * the image's own parameters.
   */
  private Dimension iddPixelSize = null;
  private Dimension iddResolution = null;
  private int iddUnits = -1;

  /**
   * Records the start position and parses at once, so that resolution and pixel size are available
   * to getSize(). A JadiceException is rethrown as an IOException that keeps only the message.
   */
  public IocaPageSegment(final IocaReader reader, final SeekableInputStream in, final int pageNo)
      throws IOException {
    this.filePointer = in.getStreamPosition();
    setSource(new DefaultPageSegmentSource(in, pageNo));
    try {
      init();
    } catch (final JadiceException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Wraps the byte array as its own stream but does not parse it. Resolution and pixelSize stay
   * null until doInitialize() runs init(). The preset color code applies unless a BI_LEVEL_COLOR
   * command replaces it.
   */
  IocaPageSegment(final byte[] arg, final Dimension size, final Dimension resolution,
      final int units, final int colorCode) throws IOException, JadiceException {
    this.iddPixelSize = size;
    this.iddResolution = resolution;
    this.iddUnits = units;
    this.iocaParameter.iocaColorCode = colorCode;
    final SeekableInputStream in = new MemoryInputStream(arg);
    this.filePointer = in.getStreamPosition();
    setSource(new DefaultPageSegmentSource(in, 0));
  }

  /**
   * A record with length 0 leaves its buffer null, so a null buffer counts as too short, just like
   * a short one.
   */
  private static void checkRecordLength(final byte[] buffer, final int required, final int command)
      throws IOException {
    if (buffer == null || buffer.length < required) {
      throw new IOException("IOCA command 0x" + Integer.toHexString(command) + " is too short");
    }
  }

  /**
   * Clamps len to the buffer size and loops because read may return fewer bytes than asked for.
   * End of stream before the buffer is full raises EOFException, and the same array is returned
   * filled.
   */
  private synchronized byte[] readBytes(final InputStream in, final byte[] buffer, int len)
      throws IOException {
    if (len > buffer.length) {
      len = buffer.length;
    }
    int i = len;
    int j = 0;
    while (j < i) {
      final int k = in.read(buffer, j, i - j);
      if (k < 0) {
        throw new EOFException();
      }
      j = j + k;
    }
    return buffer;
  }

  @Override
  public String toString() {
    return "IocaPageSegment";
  }

  /**
   * Each decoder gets a fresh stream over the bytes, so each keeps its own read position.
   */
  private SeekableInputStream createSeekableInputStream(final byte[] bytes) throws IOException {
    return new MemoryInputStream(bytes);
  }

  /**
   * Decodes the JPEG through the AWT toolkit, draws it into a 3-byte BGR image, re-encodes it with
   * the first JPEG writer ImageIO offers, and wraps the result as an sRGB raw JPEG rable. It
   * returns null when no writer exists or on an IO or interrupt error, and createImage then falls
   * back to its direct JPEG path.
   */
  private Image applyJpegColorFixCompressed(final byte[] bytes) {
    final long t1 = System.currentTimeMillis();

    Image result = null;
    try {
      java.awt.Image awtImage = null;
      Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersBySuffix("jpeg");
      if (!imageWriters.hasNext()) {
        log.error(ModcaLogMessages.IOCA_JPEG_COLOR_FIX_NO_IMAGE_WRITER);
        return null;
      }
      final ImageWriter imageWriter = imageWriters.next();

      awtImage = Toolkit.getDefaultToolkit().createImage(bytes);

      // The tracker is static and shared by every instance, so access is serialized. waitForAll
      // blocks until the toolkit has loaded the image, which makes width and height known;
      // removing the image afterwards keeps the tracker from piling up entries.
      synchronized (mt) {

        mt.addImage(awtImage, 0);
        mt.waitForAll();
        mt.removeImage(awtImage, 0);
      }

      // getWidth(null) and getHeight(null) return real sizes only because the tracker wait above
      // has completed.
      final BufferedImage bufferedImage = new BufferedImage(awtImage.getWidth(null), awtImage
          .getHeight(null), BufferedImage.TYPE_3BYTE_BGR);

      final Graphics2D g2d = (Graphics2D)bufferedImage.getGraphics();
      g2d.drawImage(awtImage, 0, 0, null);
      g2d.dispose();

      awtImage.flush();

      ByteArrayOutputStream baos = null;
      baos = new ByteArrayOutputStream();
      imageWriter.setOutput(new MemoryCacheImageOutputStream(baos));
      final ImageWriteParam jpegParams = imageWriter.getDefaultWriteParam();
      jpegParams.setCompressionMode(ImageWriteParam.MODE_DEFAULT);
      imageWriter.write(null, new IIOImage(bufferedImage, null, null), jpegParams);
      imageWriter.reset();
      imageWriter.dispose();
      bufferedImage.flush();

      byte[] data = baos.toByteArray();
      baos.close();

      SeekableInputStream in = createSeekableInputStream(data);

      ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);

      final Rable rable = new RawJPEGReaderRable(in, colorSpace);

      result = new Image(rable);
    } catch (final IOException e) {
      log.error(ModcaLogMessages.IOCA_JPEG_COLOR_FIX_ERROR, e);
    } catch (final InterruptedException e) {
      log.error(ModcaLogMessages.IOCA_JPEG_COLOR_FIX_ERROR, e);
    }

    final long t2 = System.currentTimeMillis();
    if (log.isDebugEnabled()) log.debug("JPEG color fix took " + (t2 - t1) + " ms");

    return result;
  }

  /**
   * Picks a decoder by encoding and returns an Image, or null for an unknown encoding or an
   * uncompressed depth that is neither at most 8 nor exactly 24. The dimension is copied, so
   * widening for the RIDIC rule never changes the caller's object, which can be the pixelSize
   * field. The CCITT group returns directly; every other branch falls to the final return.
   */
  private Image createImage(byte[] imgData, final int encoding, final Dimension dimension,
      final int bpp, final int bytesPerLine, final IocaParameter par) throws IOException,
      JadiceException {
    SeekableInputStream in;

    final Dimension dim = new Dimension(dimension);
    Image result = null;
    switch (encoding) {
    case COMP_NONE: // uncompressed
      if (bpp <= 8) {
        // One bit per pixel becomes a bi-level rable drawn in the OCA color; the second color
        // passed is that color as returned by alpha(0).
        if (bpp == 1) {
          final Color color = ModcaColor.getOcaColor(par.iocaColorCode);
          final int bitOrder = par.iocaBitOrder == -1 ? 0 : par.iocaBitOrder;

          // A non-zero bit order makes the fill-order stream reverse the bits of each byte before
          // they are read.
          final FillOrderInputStream fillOrderInputStream = new FillOrderInputStream(
              createSeekableInputStream(imgData), true, bitOrder != 0);

          result = new Image(new BiLevelRable(dim, bytesPerLine, fillOrderInputStream, color
              .alpha(0), color));
        } else {
          // use a ColorGradientRable to get correct gray levels
          final SingleBandRable singleBandRable = new SingleBandRable(dim, bpp, bytesPerLine,
              createSeekableInputStream(imgData));
          result = new Image(new ColorGradientRable(singleBandRable, Color.BLACK, Color.WHITE));
        }
      } else if (bpp == 24) {
        // The swap rewrites the array in place before it is wrapped as 8-8-8 sRGB data.
        if (par.iocaColorEncoding == ENCODING_YCRCB) {
          // color encoding 2: swap first and third component
          imgData = convertRGBToYCRCB(imgData);
        }
        result = new Image(new UncompressedDataRable(dim, new int[] { 8, 8, 8 }, bytesPerLine,
            createSeekableInputStream(imgData), ColorSpace.getInstance(ColorSpace.CS_sRGB), 1));
      }
      break;
    case COMP_LZW:
      // With YCrCb encoding the whole LZW stream is decoded up front so the components can be
      // swapped.
      if (par.iocaColorEncoding == ENCODING_YCRCB) {
        // color encoding 2: swap first and third component
        imgData = convertRGBToYCRCB(uncompressLZW(imgData));

        result = new Image(new UncompressedDataRable(dim, new int[] { 8, 8, 8 }, bytesPerLine,
            createSeekableInputStream(imgData), ColorSpace.getInstance(ColorSpace.CS_sRGB), 1));
      } else {
        // Without a swap the data is decoded lazily through an LZW stream limited to height times
        // bytesPerLine bytes, with bpp bits for each of three components.
        result = new Image(new UncompressedDataRable(dim, new int[] { bpp, bpp, bpp },
            bytesPerLine, new LZWInputStream(createSeekableInputStream(imgData), dim.height
                * bytesPerLine), ColorSpace.getInstance(ColorSpace.CS_sRGB), 1));
      }
      break;
    case COMP_RL4:
    case COMP_G3:
    case COMP_G4_MMR:
    case COMP_MMR: {
      RLERable.CompressionType t = null;
      // Maps the four encodings to the rable's CCITT variants; each of the outer cases sets t, so
      // t is never null below.
      switch (encoding) {
      case COMP_RL4:
        t = RLERable.CompressionType.HUFFMAN_RLE;
        break;
      case COMP_G3:
        t = RLERable.CompressionType.CCITT_T4;
        break;
      case COMP_G4_MMR:
        t = RLERable.CompressionType.CCITT_T6;
        break;
      case COMP_MMR:
        t = RLERable.CompressionType.MMR_INFOPRINT;
        break;
      }
      int bitOrder = par.iocaBitOrder == -1 ? 0 : par.iocaBitOrder;

      // Sometimes IOCA images are compressed using CCITT with RIDIC rule.
      // This means that CCITT images must be rounded to the next byte boundary, if rowlength is not a multiple of 8
      if (iocaParameter != null && iocaParameter.iocaRecId == 1) {
        // Example: width 1001 is not a multiple of 8, so newWidth becomes (1001 + 7) / 8 * 8 =
        // 1008.
        if (dim.width % 8 != 0) {
          int newWidth = ((dim.width + 7) / 8) * 8;

          log.debug("Rec id = 0x01, RIDIC rule used");

          // use the padded width only if the image decodes with it without overlong lines
          if (verifyCCITTImageData(t, newWidth, dim.height, imgData, bitOrder != 0, iocaParameter)) {
            dim.width = newWidth;
          } else {
            log.warn(ModcaLogMessages.IOCA_CCITT_DECODE_ERROR);
          }
        }
      }

      final Color col = ModcaColor.getOcaColor(par.iocaColorCode);
      return new Image(new RLERable(t, dim, createSeekableInputStream(imgData), bitOrder != 0, col, col
          .alpha(0)));
    }
    case COMP_JPEG:
      // YCrCb with 24 bpp and three component sizes is decoded completely through ImageIO into raw
      // bytes, which are then treated as uncompressed 8-8-8 sRGB.
      if (par.iocaColorEncoding == ENCODING_YCRCB && par.iocaBpp == 24
          && par.iocaNumBitsComponents.length == 3) {
        imgData = uncompressJPGToByteArray(imgData);

        result = new Image(new UncompressedDataRable(dim, new int[] { 8, 8, 8 }, bytesPerLine,
            createSeekableInputStream(imgData), ColorSpace.getInstance(ColorSpace.CS_sRGB), 1));
      } else {
        if (ModcaUtils.useJpegColorFix()) {
          result = applyJpegColorFixCompressed(imgData);
        }
        // Also reached when the color fix is off or has returned null.
        if (result == null) {
          in = createSeekableInputStream(imgData);

          final JPEGStream jpegStream = new JPEGStream(in);

          ColorSpace colorSpaces = ColorSpace.getInstance(ColorSpace.CS_sRGB);
          boolean yCbCrA = false;
          // The component layout guessed from the JPEG stream picks the color space. YCbCrK sets
          // the YCC flag and then falls through to the CMYK case, so it gets both the CMYK color
          // space and the YCC decode wrapper.
          switch (jpegStream.guessComponentsConfiguration()) {
          case GRAYSCALE:
            colorSpaces = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            break;
          case YCbCr:
          case YCbCrA:
          case YCbCrA_LEGACY:
          case YCC:
          case YCCA:
            yCbCrA = true;
            break;
          case YCbCrK:
            yCbCrA = true;
          case CMYK:
            colorSpaces = ColorSpaceDeviceCMYK.INSTANCE;
            break;
          }

          Rable rable;

          rable = new RawJPEGReaderRable(in, colorSpaces);

          // The wrapper converts the YCC-family components produced by the raw reader.
          if (yCbCrA) rable = new JFIFYCCkDecodeRable(rable);

          result = new Image(rable);
        }
      }
      break;
    // An unknown encoding is only logged, and null is returned to the caller.
    default:
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.UNKNOWN_ENCODING,
            new Object[] { Integer.toHexString(encoding) });
      }
      break;
    }
    return result;
  }

  /**
   * Runs a complete decode of every row at the candidate width on a copy of the data and returns
   * true only if no exception occurs and the decoder reports zero overlong lines. Any Throwable,
   * including one from a bad width, yields false.
   */
  private boolean verifyCCITTImageData(RLERable.CompressionType type, int width, int height, byte[] imgData,
      boolean reverseBits, IocaParameter iocaParameter) throws JadiceException {
    Object decomp = null;

    // work on a copy of the image data
    byte[] copy = new byte[imgData.length];
    System.arraycopy(imgData, 0, copy, 0, imgData.length);

    SeekableInputStream[] src = new SeekableInputStream[] { new MemoryInputStream(copy) };

    // Chunk height equals the image height, so the whole image is one chunk and each of the height
    // decode() calls produces one row.
    int chunkHeight = height;

    switch (type) {
    case CCITT_T6:
    case MMR_INFOPRINT:
      decomp = new T6Decompressor(width, height, src, chunkHeight, reverseBits);
      break;
    case CCITT_T4:
      decomp = new T4Decompressor(width, height, src, chunkHeight, reverseBits);
      break;
    case HUFFMAN_RLE:
      decomp = new RLEDecompressor(width, height, src, chunkHeight, reverseBits);
      break;
    case CCITT_T4_2D:
      decomp = new T42DDecompressor(width, height, src, chunkHeight, reverseBits);
      break;
    default:
      throw new IllegalArgumentException("Unsupported compression type " + type);
    }

    try {
      ((CCITTDecompressor)decomp).seek(0);
      for (int i = 0; i < height; i++) {
        ((CCITTDecompressor)decomp).decode();
      }
      return ((CCITTDecompressor)decomp).getValidationData().getOverlongLines() == 0;
    } catch (Throwable t) {
      log.debug("Error occurred during RIDIC rule verification", t);
      return false;
    }
  }

  /**
   * Null until init() has run.
   */
  public Resolution getResolution() {
    return resolution;
  }

  /**
   * Returns the collected data and sets resolution and pixelSize as side effects. The loop ends
   * only at the end-of-content command; running out of stream first ends it with EOFException from
   * readBytes.
   */
  private IocaImageData init() throws JadiceException, IOException {
    final SeekableInputStream in = getSource().getStream();

    IocaImageData imageData = new IocaImageData();

    // the arraylist used to collect the segments of image data
    ArrayList<byte[]> imageDataSegments = null;

    // band number -> list of the data segments of that band
    TreeMap<Integer, ArrayList<byte[]>> bandDataSegments = null;

    // the arraylist of IOCA tiles - if any exists
    ArrayList<IocaTile> iocaTileData = null;

    // the current (recent) tile
    IocaTile tile = null;
    // the current (recent) transparency mask
    IocaTransparencyMask mask = null;

    boolean noData = true;

    long pointer = filePointer;

    // The stream may be shared, so each read happens under its lock, and every record is read
    // after a fresh seek to the saved pointer. Another reader moving the position between records
    // therefore does no harm.
    synchronized (in) {
      in.seek(filePointer);
      byte[] b = new byte[2];
      b = readBytes(in, b, 2);
      // The first byte must be the begin-image or begin-content code; the second byte is the
      // length of that record's parameters, which are skipped.
      if (((0xff & b[0]) != BEGIN_IMG) && ((0xff & b[0]) != BEGIN_IMG_CONTENT)) {
        throw new IOException("No IOCA image data");
      }
      in.skip(0xff & b[1]);
      pointer = in.getStreamPosition();
    }
    while (noData) {
      byte[] b = null;
      int command;
      int len = 0;
      byte[] buffer = null;

      synchronized (in) {
        in.seek(pointer);
        b = new byte[1];
        b = readBytes(in, b, 1);
        command = 0xff & b[0];

        if (command == 0xfe) {
          // extended command: one byte code followed by a two byte length
          b = new byte[3];
          b = readBytes(in, b, 3);
          command = 0xff & b[0];
          len = (0xff & b[1]);
          len = (len << 8) | (0xff & b[2]);
        } else {
          b = new byte[1];
          b = readBytes(in, b, 1);
          len = 0xff & b[0];
        }
        // A zero length leaves buffer null, which the data cases check and checkRecordLength
        // rejects.
        if (len > 0) {
          buffer = new byte[len];
          buffer = readBytes(in, buffer, len);
        }
        pointer = in.getStreamPosition();
      }
      // Parameter commands go to the innermost open scope: the mask, then the tile, then the whole
      // image.
      IocaParameter par = null;
      if (mask != null) {
        par = mask.parameter;
      } else if (tile != null) {
        par = tile.parameter;
      } else {
        par = iocaParameter;
      }
      switch (command) {
      case BEGIN_TILE:
        tile = new IocaTile();
        break;

      case END_TILE:
        // Data collected since BEGIN_TILE moves into the tile. This relies on BEGIN_TILE having
        // created the tile and EXT_TILE_TOC having created the tile list.
        if (imageDataSegments != null) {
          tile.imgData = mergeImgData(imageDataSegments);
          imageDataSegments = null;
        } else if (bandDataSegments != null) {
          tile.bandImgData = mergeBandImgData(bandDataSegments);
          bandDataSegments = null;
        }
        iocaTileData.add(tile);
        tile = null;
        break;

      case BEGIN_TRANSPARENCY_MASK:
        mask = new IocaTransparencyMask();
        log.warn(ModcaLogMessages.IOCA_COMMAND_NOT_SUPPORTED, new Object[] { Integer
            .toHexString(command) });
        break;

      case END_TRANSPARENCY_MASK:
        // Mask data is merged and the mask attached to an open tile, if any; the image parameters
        // in use afterwards are those of the tile or the image again.
        if (imageDataSegments != null) {
          mask.imgData = mergeImgData(imageDataSegments);
          imageDataSegments = null;
        }
        if (tile != null) {
          tile.mask = mask;
        }
        mask = null;
        if (log.isDebugEnabled()) {
          log.debug("Ioca command 0x" + Integer.toHexString(command) + " is not supported !");
        }
        break;

      // Segments are kept in arrival order and concatenated later by mergeImgData.
      case EXT_IMG_DATA: // image data
        if (imageDataSegments == null) {
          imageDataSegments = new ArrayList<byte[]>();
        }
        if (buffer != null) {
          imageDataSegments.add(buffer);
        }
        break;

      case END_IMG_CONTENT: // end of image content
        // Plain data wins over band data, and both win over tiles; with none of the three an
        // exception is thrown. Setting noData to false is the only way the loop ends normally.
        if (imageDataSegments != null) {
          imageData.iocaExtImageData = mergeImgData(imageDataSegments);
          imageData.iocaBandImageData = null;
          imageDataSegments = null;
        } else if (bandDataSegments != null) {
          imageData.iocaExtImageData = null;
          imageData.iocaBandImageData = mergeBandImgData(bandDataSegments);
          bandDataSegments = null;
        } else {
          if (iocaTileData == null) {
            if (log.isErrorEnabled()) {
              log.error(ModcaLogMessages.NO_IMAGE_DATA);
            }
            throw new JadiceException(ModcaLogMessages.NO_IMAGE_DATA, new Object[0]);
          }
          imageData.iocaExtImageData = null;
          imageData.iocaBandImageData = null;
          imageData.iocaTileData = iocaTileData;
          iocaTileData = null;
        }
        noData = false;
        break;
      case IMG_SIZE: // resolution and pixel size
        // Nine bytes: the unit byte, then x resolution, y resolution, x size and y size as 16-bit
        // big-endian values. Example: bytes 0x01 0x2C decode to 256 + 44 = 300.
        checkRecordLength(buffer, 9, command);
        int index = 0;
        par.iocaUnits = (0xff & (int)buffer[index++]);
        par.iocaResolution = new Dimension();
        par.iocaResolution.width = (0xff & (int)buffer[index++]) << 8;
        par.iocaResolution.width += (0xff & (int)buffer[index++]);
        par.iocaResolution.height = (0xff & (int)buffer[index++]) << 8;
        par.iocaResolution.height += (0xff & (int)buffer[index++]);
        par.iocaPixelSize = new Dimension();
        par.iocaPixelSize.width = (0xff & (int)buffer[index++]) << 8;
        par.iocaPixelSize.width += (0xff & (int)buffer[index++]);
        par.iocaPixelSize.height = (0xff & (int)buffer[index++]) << 8;
        par.iocaPixelSize.height += (0xff & (int)buffer[index++]);
        break;
      case ENCODING: // compression
        // Byte 0 is the compression, byte 1 the record id; the bit order byte is read only when
        // the record is longer than two bytes.
        checkRecordLength(buffer, 2, command);
        par.iocaEncoding = (0xff & (int)buffer[0]);
        par.iocaRecId = (0xff & (int)buffer[1]);
        if (len > 2) par.iocaBitOrder = (0xff & (int)buffer[2]);
        break;
      case IDE_SIZE: // bits per pixel
        checkRecordLength(buffer, 1, command);
        par.iocaBpp = (0xff & (int)buffer[0]);
        break;
      case LUT_ID:
        checkRecordLength(buffer, 1, command);
        par.iocaLutId = (0xff & (int)buffer[0]);
        break;
      case BANDPARAMS: // band image parameters
        checkRecordLength(buffer, 1, command);
        // Byte 0 is the number of bands; every remaining byte is copied into the bit count array.
        par.iocaBandImgParamNumberOfBands = 0xff & buffer[0];
        par.iocaBandImgParamBitCount = new byte[buffer.length - 1];
        System.arraycopy(buffer, 1, par.iocaBandImgParamBitCount, 0,
            par.iocaBandImgParamBitCount.length);
        break;
      case IDE_STRUCT: // flags, color encoding and bits per component
        // Byte 0 holds the flags, whose two tested bits set the subtractive and gray states; byte
        // 1 is the color encoding. Bytes 2 to 4 are skipped and the rest are bit counts, so a
        // record of length 8 yields three entries.
        checkRecordLength(buffer, 5, command);
        par.iocaFlags = (0xff & (int)buffer[0]);
        par.iocaAdditiveEncoding = (BIT_SUBTRACTIVE & par.iocaFlags) == 0;
        par.iocaGrayEncoding = (BIT_GRAY_CODING & par.iocaFlags) != 0;
        par.iocaColorEncoding = (0xff & (int)buffer[1]);
        par.iocaNumBitsComponents = new byte[len - 5];
        System.arraycopy(buffer, 5, par.iocaNumBitsComponents, 0,
            par.iocaNumBitsComponents.length);
        break;
      case EXT_BAND_DATA: // band image data
        // Band records are grouped by their first byte. The TreeMap keeps band ids sorted, so
        // bands merge in ascending id order whatever order they arrive in.
        if (bandDataSegments == null) {
          bandDataSegments = new TreeMap<Integer, ArrayList<byte[]>>();
        }
        if (buffer != null) {
          // band id followed by a sub identifier, 3 bytes in total
          checkRecordLength(buffer, 3, command);
          Integer band = new Integer(0xff & buffer[0]);

          ArrayList<byte[]> list = bandDataSegments.get(band);

          if (list == null) {
            list = new ArrayList<byte[]>();
            bandDataSegments.put(band, list);
          }
          list.add(buffer);
        }
        break;

      case TILINGMETH:
      case EXT_TILE_TABLE:
      case EXT_NUMBRD_DATA:
        if (log.isDebugEnabled()) {
          log.debug("Ioca command 0x" + Integer.toHexString(command) + " is deprecated and not supported !");
        }
        break;

      case EXT_EXTRN_ALG:
      case TILE_SET_COLOR:
      case EXT_INCLUDE_TILE_EXTEND:
      case EXT_SUBSAMPLING:
        if (log.isDebugEnabled()) {
          log.debug("Ioca command 0x" + Integer.toHexString(command) + " is not supported !");
        }
        break;

      // Starts the tile list that END_TILE appends to and END_IMG_CONTENT hands over.
      case EXT_TILE_TOC: // begin tiled image
        iocaTileData = new ArrayList<IocaTile>();
        break;

      case TILE_POSITION:
        // Two 32-bit big-endian values. Example: bytes 00 00 02 00 give an x position of 512.
        checkRecordLength(buffer, 8, command);
        tile.xPosition = (0xff & (int)buffer[0]);
        tile.xPosition = (tile.xPosition << 8) | (0xff & (int)buffer[1]);
        tile.xPosition = (tile.xPosition << 8) | (0xff & (int)buffer[2]);
        tile.xPosition = (tile.xPosition << 8) | (0xff & (int)buffer[3]);
        tile.yPosition = (0xff & (int)buffer[4]);
        tile.yPosition = (tile.yPosition << 8) | (0xff & (int)buffer[5]);
        tile.yPosition = (tile.yPosition << 8) | (0xff & (int)buffer[6]);
        tile.yPosition = (tile.yPosition << 8) | (0xff & (int)buffer[7]);
        break;

      case TILE_SIZE:
        checkRecordLength(buffer, 8, command);
        tile.width = (0xff & (int)buffer[0]);
        tile.width = (tile.width << 8) | (0xff & (int)buffer[1]);
        tile.width = (tile.width << 8) | (0xff & (int)buffer[2]);
        tile.width = (tile.width << 8) | (0xff & (int)buffer[3]);
        tile.height = (0xff & (int)buffer[4]);
        tile.height = (tile.height << 8) | (0xff & (int)buffer[5]);
        tile.height = (tile.height << 8) | (0xff & (int)buffer[6]);
        tile.height = (tile.height << 8) | (0xff & (int)buffer[7]);
        // A ninth byte, when present, sets the relative resolution used by initTileData.
        if (buffer.length == 9) tile.relResolution = (0xff & buffer[8]);
        break;

      case BI_LEVEL_COLOR: // image color
        // Only bytes 2 and 3 are used, as a 16-bit color code; bytes 0 and 1 are not read.
        checkRecordLength(buffer, 4, command);
        par.iocaColorCode = (0xff & (int)buffer[2]) << 8;
        par.iocaColorCode += (0xff & (int)buffer[3]);
        break;

      default:
        break;
      }
    }

    // These compressions are only logged here; building the image later reaches the
    // unknown-encoding branch of createImage.
    switch (iocaParameter.iocaEncoding) {
    case COMP_ABIC:
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.IOCA_UNSUPPORTED_COMPRESSION, new Object[] { "ABIC" });
      }
      break;
    case COMP_ABIC_C:
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.IOCA_UNSUPPORTED_COMPRESSION, new Object[] { "Concatenated ABIC" });
      }
      break;
    case COMP_OS2_CC:
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.IOCA_UNSUPPORTED_COMPRESSION, new Object[] { "OS/2" });
      }
      break;
    }

    // Pixel size and resolution fall back to the values given to the package constructor when the
    // image itself has none.
    if (iddPixelSize != null && iocaParameter.iocaPixelSize == null) {
      iocaParameter.iocaPixelSize = iddPixelSize;
    }

    if (iddResolution != null && iocaParameter.iocaResolution == null) {
      iocaParameter.iocaResolution = iddResolution;
      iocaParameter.iocaUnits = iddUnits;
    }

    // Applies only when pixel size, unit and x resolution all agree with the constructor values
    // and the y resolution alone differs; the y resolution is then replaced by the constructor
    // value.
    if ((iddPixelSize != null)
        && (iddResolution != null)
        && (iocaParameter.iocaPixelSize != null)
        && // Pel extent do match
        (iocaParameter.iocaPixelSize.width == iddPixelSize.width)
        && (iocaParameter.iocaPixelSize.height == iddPixelSize.height)
        && // unit do match
        ((iocaParameter.iocaUnits == iddUnits))
        && // horizontal resolution do match but vertical resolution
        (iocaParameter.iocaResolution != null)
        && // does not
        (iocaParameter.iocaResolution.width == iddResolution.width)
        && (iocaParameter.iocaResolution.height != iddResolution.height)) {

      // ignore an invalid vertical resolution if the resolution and pel size
      // are given in addition
      iocaParameter.iocaResolution.height = iddResolution.height;
    }

    // Unit 0: resolution 3000 gives 300. Other units are scaled by 0.254 with rounding, for
    // example (500 + 254 * 1181) / 1000 = 300.
    if (iocaParameter.iocaUnits == 0) {
      // resolution /10 cause result is required in inch.
      this.resolution = new Resolution(((iocaParameter.iocaResolution.width) / 10),
          (iocaParameter.iocaResolution.height) / 10);
    } else {
      this.resolution = new Resolution(((500 + 254 * iocaParameter.iocaResolution.width) / 1000),
          (500 + 254 * iocaParameter.iocaResolution.height) / 1000);
    }

    // Copied so later changes to the parameter object do not alter the segment's pixel size.
    this.pixelSize = new Dimension(iocaParameter.iocaPixelSize);

    // A zero depth from IDE_SIZE is raised to 1 so that bytes-per-line math never works with zero
    // bits.
    if (iocaParameter.iocaBpp < 1) {
      iocaParameter.iocaBpp = 1;
    }

    return imageData;
  }

  /**
   * Rounds bits up to whole bytes. Example: width 1001 at 1 bpp gives (1001 + 7) / 8 = 126 bytes.
   */
  private int getBytesPerLine(final int width, final int bpp) {
    return (width * bpp + 7) / 8;
  }

  /**
   * Returns one array per band in ascending band id, each the concatenation of that band's records
   * with their three leading id bytes removed. Example: records of 103 and 53 bytes give a
   * 150-byte band.
   */
  private byte[][] mergeBandImgData(final TreeMap<Integer, ArrayList<byte[]>> bandDataSegments) {
    final byte[][] result = new byte[bandDataSegments.keySet().size()][];
    int cnt = 0;
    for (final Iterator<Integer> iterator = bandDataSegments.keySet().iterator(); iterator
        .hasNext(); cnt++) {
      final Object id = iterator.next();
      final ArrayList<byte[]> list = bandDataSegments.get(id);
      int bufferSize = 0;
      for (int i = 0; i < list.size(); i++) {
        // sub Identifier offset of 3 bytes
        bufferSize = bufferSize + (list.get(i)).length - 3;
      }

      byte[] tempBuffer = new byte[bufferSize];
      int pos = 0;
      for (int j = 0; j < list.size(); j++) {
        final byte[] objectBuffer = list.get(j);
        System.arraycopy(objectBuffer, 3, tempBuffer, pos, objectBuffer.length - 3);
        pos = pos + objectBuffer.length - 3;
      }
      result[cnt] = tempBuffer;
    }
    return result;
  }

  /**
   * Concatenates the segments in list order into one array sized to their total length; an empty
   * list yields an empty array.
   */
  private byte[] mergeImgData(final ArrayList<byte[]> imageDataSegments) {
    int bufferSize = 0;
    for (int i = 0; i < imageDataSegments.size(); i++) {
      bufferSize = bufferSize + (imageDataSegments.get(i)).length;
    }
    final byte[] tempBuffer = new byte[bufferSize];
    int pos = 0;
    for (int j = 0; j < imageDataSegments.size(); j++) {
      final byte[] objectBuffer = imageDataSegments.get(j);
      System.arraycopy(objectBuffer, 0, tempBuffer, pos, objectBuffer.length);
      pos = pos + objectBuffer.length;
    }
    return tempBuffer;
  }

  /**
   * Builds one child container per tile, each holding the tile's image under its own transform. A
   * tile without plain or band data aborts the whole image with an exception.
   */
  private Container initTileData(final ArrayList<IocaTile> iocaTileData) throws JadiceException,
      IOException {
    final Container container = new Container();
    for (int i = 0; i < iocaTileData.size(); i++) {
      final IocaTile tile = iocaTileData.get(i);
      Resolution tileRes = this.resolution;
      if (tile.relResolution == 2) {
        // A relative resolution of 2 halves the resolution, so the tile is drawn at twice its
        // pixel extent.
        tileRes = new Resolution(tileRes.getX() / 2.0f, tileRes.getY() / 2.0f);
      }

      final Dimension dim = new Dimension(tile.width, tile.height);
      Image tileData = null;
      if (tile.imgData != null) {
        tileData = initExtendedImageData(tile.imgData, dim, tile.parameter);
      } else if (tile.bandImgData != null) {
        tileData = initBandImageData(tile.bandImgData, dim, tile.parameter);
      } else {
        final String message = "No image data found for tile " + i + " !";
        if (log.isErrorEnabled()) log.error(ModcaLogMessages.IOCA_TILE_IMAGE_DATA_NOT_FOUND, new Object[] { message });
        throw new JadiceException(ModcaLogMessages.IOCA_TILE_IMAGE_DATA_NOT_FOUND, new Object[] { message } );
      }
      // Drops the raw bytes so that only the built image keeps the data.
      tile.imgData = null;
      tile.bandImgData = null;

      // translate to the tile position and scale to the tile size
      final AffineTransform trans = new AffineTransform();
      // Moves to the tile position in 7200 units per resolution unit. Example: x 512 at 300 gives
      // 7200 * 512 / 300 = 12288.
      trans.translate((7200 * tile.xPosition / tileRes.getX()), (7200 * tile.yPosition / tileRes
          .getY()));
      trans.scale((7200 * dim.width / tileRes.getX()), (7200 * dim.height / tileRes.getY()));
      // Together with the next line this maps y to 1 - y inside the unit square, mirroring the
      // image vertically before the scale above applies.
      trans.scale(1, -1);
      trans.translate(0, -1);
      final Container c = new Container();
      c.setTransformation(trans);
      c.add(tileData);
      container.add(c);
    }
    return container;
  }

  /**
   * Bytes per line are derived from the width and the parameter bit depth; the rest is left to
   * createImage.
   */
  private Image initExtendedImageData(final byte[] imgData, final Dimension dimension,
      final IocaParameter par) throws IOException, JadiceException {
    final int bytesPerLine = getBytesPerLine(dimension.width, par.iocaBpp);
    return createImage(imgData, par.iocaEncoding, dimension,
        par.iocaBpp, bytesPerLine, par);
  }

  /**
   * Decodes the whole LZW stream in 4096-byte reads into a growing buffer until read signals the
   * end with a negative count.
   */
  private byte[] uncompressLZW(final byte[] data) throws IOException {
    // decode the whole LZW data
    final MemoryInputStream memoryInputStream = new MemoryInputStream(data);
    final LZWInputStream lzwInputStream = new LZWInputStream(memoryInputStream);
    final ByteArrayBuffer buffer = new ByteArrayBuffer();
    final byte[] localbuffer = new byte[4096];
    int bytesRead = 0;
    while ((bytesRead = lzwInputStream.read(localbuffer)) >= 0) {
      buffer.append(localbuffer, 0, bytesRead);
    }
    return buffer.toByteArray();
  }

  /**
   * Accepts only CMYK with 4 bands at 32 bpp or RGB with 3 bands at 24 bpp; anything else throws
   * with a message that lists the parameters. With optimizeBandedLZW false the LZW bands are
   * rendered directly; otherwise each band is decoded and recompressed as one-band JPEG.
   */
  private Image initBandImageDataLZW(final byte[][] imgData, final Dimension dimension,
      final IocaParameter par) throws IOException, JadiceException {

    // check for compatible color encodings
    MultiBand24BppRable.ColorEncoding colorModel;
    if (par.iocaColorEncoding == ENCODING_CMYK
        && par.iocaBandImgParamNumberOfBands == 4 && par.iocaBandImgParamBitCount.length == 4
        && par.iocaBpp == 32) {
      colorModel = MultiBand24BppRable.ColorEncoding.CMYK;
    } else if (par.iocaColorEncoding == ENCODING_RBG
        && par.iocaBandImgParamNumberOfBands == 3 && par.iocaBandImgParamBitCount.length == 3
        && par.iocaBpp == 24) {
      colorModel = MultiBand24BppRable.ColorEncoding.RGB;
    } else {
      // unsupported ...
      throw new JadiceException(ModcaLogMessages.IOCA_UNSUPPORTED_BAND_IMAGE_ENCODING, new Object[] { unsupportedBandImageEncodingMessage(par) });
    }

    // collect the memory buffer...
    final SeekableInputStream streams[] = new SeekableInputStream[imgData.length];
    for (int i = 0; i < imgData.length; i++) {
      streams[i] = new MemoryInputStream(imgData[i]);
    }

    final int[] bitsPerSample = new int[imgData.length];
    for (int i = 0; i < imgData.length; i++) {
      bitsPerSample[i] = 8;
    }

    if (!optimizeBandedLZW) {
      for (int i = 0; i < imgData.length; i++) {
        streams[i] = new MemoryInputStream(imgData[i]);
      }

      return new Image(new MultiBand24BppRable(streams, dimension,
          MultiBand24BppRable.CompressionType.LZW, colorModel));
    }
    for (int i = 0; i < streams.length; i++) {
      streams[i] = new MemoryInputStream(compressToJPG(uncompressLZW(imgData[i]), dimension, 1));
    }
    return new Image(new MultiBand24BppRable(streams, dimension,
        MultiBand24BppRable.CompressionType.JPG, colorModel));
  }

  /**
   * Decodes the first image of the JPEG data with the first ImageIO reader found and returns the
   * raster's backing byte array. Rasters that are not byte-backed raise IllegalArgumentException.
   */
  private byte[] uncompressJPGToByteArray(final byte[] jpgImageData) throws IOException {
    final MemoryInputStream memoryInputStream = new MemoryInputStream(jpgImageData);
    Iterator<ImageReader> readers = ImageIO.getImageReaders(memoryInputStream);
    if (!readers.hasNext()) {
      throw new UnsupportedEncodingException("No image reader found");
    }
    final ImageReader reader = readers.next();
    reader.setInput(memoryInputStream);
    final int minIndex = reader.getMinIndex();
    BufferedImage bufimg = null;
    bufimg = reader.read(minIndex);
    final DataBuffer db = bufimg.getRaster().getDataBuffer();
    if (db instanceof DataBufferByte) {
      byte[] jpgBytes = ((DataBufferByte)db).getData();
      reader.dispose();
      return jpgBytes;
    } else {
      throw new IllegalArgumentException("No data buffer available");
    }
  }

  /**
   * Applies the same color encoding checks as the LZW variant, then hands the band bytes unchanged
   * to the rable as JPEG bands.
   */
  private Image initBandImageDataJPG(final byte[][] imgData, final Dimension dimension,
      final IocaParameter par) throws IOException, JadiceException {

    // check for compatible color encodings
    MultiBand24BppRable.ColorEncoding colorModel;
    if (par.iocaColorEncoding == ENCODING_CMYK
        && par.iocaBandImgParamNumberOfBands == 4 && par.iocaBandImgParamBitCount.length == 4
        && par.iocaBpp == 32) {
      colorModel = MultiBand24BppRable.ColorEncoding.CMYK;
    } else if (par.iocaColorEncoding == ENCODING_RBG
        && par.iocaBandImgParamNumberOfBands == 3 && par.iocaBandImgParamBitCount.length == 3
        && par.iocaBpp == 24) {
      colorModel = MultiBand24BppRable.ColorEncoding.RGB;
    } else {
      // unsupported ...
      throw new JadiceException(
          ModcaLogMessages.IOCA_UNSUPPORTED_BAND_IMAGE_ENCODING, 
          new Object[] { unsupportedBandImageEncodingMessage(par) });
    }

    // collect the memory buffer...
    final SeekableInputStream streams[] = new SeekableInputStream[imgData.length];
    for (int i = 0; i < imgData.length; i++) {
      streams[i] = new MemoryInputStream(imgData[i]);
    }

    final int[] bitsPerSample = new int[imgData.length];
    for (int i = 0; i < imgData.length; i++) {
      bitsPerSample[i] = 8;
    }

    return new Image(new MultiBand24BppRable(streams, dimension,
          MultiBand24BppRable.CompressionType.JPG, colorModel));
  }

  /**
   * Lists encoding, color encoding, depth, band count and band bit counts, one per line, for the
   * exception text.
   */
  private String unsupportedBandImageEncodingMessage(IocaParameter par) {
    String T = "";
    T += "Band image encoding not supported:";
    T += "\n";
    T += " - Encoding       -> " + ModcaUtils.toHexString(par.iocaEncoding, 2);
    T += "\n";
    T += " - Color encoding -> " + ModcaUtils.toHexString(par.iocaColorEncoding, 2);
    T += "\n";
    T += " - Bits per pixel -> " + par.iocaBpp;
    T += "\n";
    T += " - Num of bands   -> " + par.iocaBandImgParamNumberOfBands;
    T += "\n";
    T += " - Band bit count -> ";
    if (par.iocaBandImgParamBitCount != null) {
      for (byte b : par.iocaBandImgParamBitCount) {
        T += b + " ";
      }
    } else {
      T += "Error: Not found";
    }

    return T;
  }

  /**
   * Interleaves four one-bit bands into 4 bits per pixel. Each band byte (8 pixels) yields four
   * output bytes of two pixels each, with a C M Y K nibble per pixel. Only CMYK with 4 bands at 4
   * bpp is accepted.
   */
  private Image initBandImageDataUmcompressedCMYK_4BPP(final byte[][] imgData,
      final Dimension dimension, final IocaParameter par) throws IOException, JadiceException {
    // check for compatible color encodings

    if (par.iocaColorEncoding != ENCODING_CMYK
        || par.iocaBandImgParamNumberOfBands != 4 || par.iocaBandImgParamBitCount.length != 4
        || par.iocaBpp != 4) {
      // unsupported ...
      throw new JadiceException(ModcaLogMessages.IOCA_UNSUPPORTED_BAND_IMAGE_ENCODING,
          new Object[] { unsupportedBandImageEncodingMessage(par) });
    }
    final int bitsPerPixel = par.iocaBpp;
    // The size product is computed in long so that a large width times height cannot overflow
    // before the comparison.
    if (dimension.width < 0 || dimension.height < 0
        || ((long)dimension.width + 7) / 8 * 4 * dimension.height > Integer.MAX_VALUE) {
      throw new IOException("Invalid IOCA image size");
    }
    // Each band row packs 8 pixels per byte and output rows need four times that. Example: width
    // 10 gives 2 bytes per band row and 8 per output row.
    final int bytesPerLine = 4 * getBytesPerLine(dimension.width, 1);
    final long bandBytes = (long)getBytesPerLine(dimension.width, 1) * dimension.height;
    // Each of the first four bands must hold at least one full plane, or the loop below would read
    // past its end.
    if (imgData.length < 4) {
      throw new IOException("Missing IOCA band image data");
    }
    for (int k = 0; k < 4; k++) {
      if (imgData[k] == null || imgData[k].length < bandBytes) {
        throw new IOException("Insufficient IOCA band image data");
      }
    }
    final byte[] data = new byte[bytesPerLine * dimension.height];
    int dataIndex = 0;
    // each band byte holds 8 pixels
    for (int i = 0; i < bandBytes; i++) {
      byte b = 0;
      // First output byte: the high nibble takes bit 7 of each band (pixel 0), the low nibble bit
      // 6 (pixel 1); the following bytes repeat this for bits 5 and 4, 3 and 2, and 1 and 0.
      b |= (byte)(0x80 & (imgData[0][i] >> 0)); // Cyan
      b |= (byte)(0x40 & (imgData[1][i] >> 1)); // Magenta
      b |= (byte)(0x20 & (imgData[2][i] >> 2)); // Yellow
      b |= (byte)(0x10 & (imgData[3][i] >> 3)); // Black
      b |= (byte)(0x08 & (imgData[0][i] >> 3)); // Cyan
      b |= (byte)(0x04 & (imgData[1][i] >> 4)); // Magenta
      b |= (byte)(0x02 & (imgData[2][i] >> 5)); // Yellow
      b |= (byte)(0x01 & (imgData[3][i] >> 6)); // Black
      data[dataIndex++] = b;

      b = 0;
      b |= (byte)(0x80 & (imgData[0][i] << 2)); // Cyan
      b |= (byte)(0x40 & (imgData[1][i] << 1)); // Magenta
      b |= (byte)(0x20 & (imgData[2][i] << 0)); // Yellow
      b |= (byte)(0x10 & (imgData[3][i] >> 1)); // Black
      b |= (byte)(0x08 & (imgData[0][i] >> 1)); // Cyan
      b |= (byte)(0x04 & (imgData[1][i] >> 2)); // Magenta
      b |= (byte)(0x02 & (imgData[2][i] >> 3)); // Yellow
      b |= (byte)(0x01 & (imgData[3][i] >> 4)); // Black
      data[dataIndex++] = b;

      b = 0;
      b |= (byte)(0x80 & (imgData[0][i] << 4)); // Cyan
      b |= (byte)(0x40 & (imgData[1][i] << 3)); // Magenta
      b |= (byte)(0x20 & (imgData[2][i] << 2)); // Yellow
      b |= (byte)(0x10 & (imgData[3][i] << 1)); // Black
      b |= (byte)(0x08 & (imgData[0][i] << 1)); // Cyan
      b |= (byte)(0x04 & (imgData[1][i] << 0)); // Magenta
      b |= (byte)(0x02 & (imgData[2][i] >> 1)); // Yellow
      b |= (byte)(0x01 & (imgData[3][i] >> 2)); // Black
      data[dataIndex++] = b;

      b = 0;
      b |= (byte)(0x80 & (imgData[0][i] << 6)); // Cyan
      b |= (byte)(0x40 & (imgData[1][i] << 5)); // Magenta
      b |= (byte)(0x20 & (imgData[2][i] << 4)); // Yellow
      b |= (byte)(0x10 & (imgData[3][i] << 3)); // Black
      b |= (byte)(0x08 & (imgData[0][i] << 3)); // Cyan
      b |= (byte)(0x04 & (imgData[1][i] << 2)); // Magenta
      b |= (byte)(0x02 & (imgData[2][i] << 1)); // Yellow
      b |= (byte)(0x01 & (imgData[3][i] << 0)); // Black
      data[dataIndex++] = b;
    }
    return createImage(data, 3, dimension, bitsPerPixel, bytesPerLine, par);
  }

  /**
   * Accepts CMYK with 32 bpp or RGB with 24 bpp, despite the name. With optimizeBandedUncompressed
   * true, each band is re-encoded as a one-band grayscale JPEG of the full image size; otherwise
   * the raw bands are passed through.
   */
  private Image initBandImageDataUmcompressed32BPP(final byte[][] imgData,
      final Dimension dimension, final IocaParameter par) throws IOException, JadiceException {

    // check for compatible color encodings
    MultiBand24BppRable.ColorEncoding colorModel;
    if (par.iocaColorEncoding == ENCODING_CMYK
        && par.iocaBandImgParamNumberOfBands == 4 && par.iocaBandImgParamBitCount.length == 4
        && par.iocaBpp == 32) {
      colorModel = MultiBand24BppRable.ColorEncoding.CMYK;
    } else if (par.iocaColorEncoding == ENCODING_RBG
        && par.iocaBandImgParamNumberOfBands == 3 && par.iocaBandImgParamBitCount.length == 3
        && par.iocaBpp == 24) {
      colorModel = MultiBand24BppRable.ColorEncoding.RGB;
    } else {
      // unsupported ...
      throw new JadiceException(ModcaLogMessages.IOCA_UNSUPPORTED_BAND_IMAGE_ENCODING,
          new Object[] { unsupportedBandImageEncodingMessage(par) });
    }

    final int[] bitsPerSample = new int[imgData.length];
    for (int i = 0; i < imgData.length; i++) {
      bitsPerSample[i] = 8;
    }

    final SeekableInputStream streams[] = new SeekableInputStream[imgData.length];

    if (!optimizeBandedUncompressed) {
      for (int i = 0; i < imgData.length; i++) {
        streams[i] = new MemoryInputStream(imgData[i]);
      }
      return new Image(new MultiBand24BppRable(streams, dimension,
          MultiBand24BppRable.CompressionType.NONE, colorModel));
    }
    for (int i = 0; i < streams.length; i++) {
      streams[i] = new MemoryInputStream(compressToJPG(imgData[i], dimension, 1));
    }
    return new Image(new MultiBand24BppRable(streams, dimension,
        MultiBand24BppRable.CompressionType.JPG, colorModel));
  }

  /**
   * Routes band data by compression and color encoding. Any combination that leaves result null,
   * such as CMYK at a depth other than 32 or 4 or an unknown compression, becomes a
   * JadiceException.
   */
  private Image initBandImageData(final byte[][] imgData, final Dimension dimension,
      final IocaParameter par) throws IOException, JadiceException {
    Image result = null;
    switch (par.iocaEncoding) {
    case COMP_NONE: // uncompressed
      switch (par.iocaColorEncoding) {
      case ENCODING_CMYK:
        if (par.iocaBpp == 32) {
          result = initBandImageDataUmcompressed32BPP(imgData, dimension, par);
        } else if (par.iocaBpp == 4) {
          result = initBandImageDataUmcompressedCMYK_4BPP(imgData, dimension, par);
        }
        break;
      case ENCODING_RBG:
        result = initBandImageDataUmcompressed32BPP(imgData, dimension, par);
        break;
      }
      break;
    case COMP_LZW:
      // reverse lzw encoded data
      result = initBandImageDataLZW(imgData, dimension, par);
      break;
    case COMP_JPEG:
      // reverse JPG encoded data
      result = initBandImageDataJPG(imgData, dimension, par);
      break;
    }
    // ---------------unknown encoding --------------------
    // nothing is set. Correct result is null
    if (result == null) {
      throw new JadiceException(ModcaLogMessages.IOCA_UNSUPPORTED_BAND_IMAGE_ENCODING,
          new Object[] { unsupportedBandImageEncodingMessage(par) });
    }
    return result;
  }

  /**
   * Reruns init(), so resolution and pixel size are set even for the package constructor. The
   * outer scale maps the unit square to the page: 2550 by 3300 pixels at 300 give 61200 by 79200.
   * For tiles the container is replaced by the tile container, whose children carry their own
   * transforms. IO errors become a JadiceException with the cause attached.
   */
  public RenderElement doInitialize() throws JadiceException {
    try {
      final IocaImageData imageData = init();
      Container container = new Container();
      final AffineTransform trans = new AffineTransform();
      // no translation at all

      trans.scale((7200 * pixelSize.width / resolution.getX()),
          (7200 * pixelSize.height / resolution.getY()));
      trans.scale(1, -1);
      trans.translate(0, -1);
      container.setTransformation(trans);

      Image image = null;
      if (imageData.iocaExtImageData != null) {
        image = initExtendedImageData(imageData.iocaExtImageData, pixelSize, iocaParameter);
        container.add(image);
      } else if (imageData.iocaBandImageData != null) {
        image = initBandImageData(imageData.iocaBandImageData, pixelSize, iocaParameter);
        container.add(image);
      } else if (imageData.iocaTileData != null) {
        container = initTileData(imageData.iocaTileData);
      } else {
        throw new JadiceException(ModcaLogMessages.NO_IMAGE_DATA, new Object[0]);
      }
      final Container result = new Container();
      result.add(container);
      return result;
    } catch (final IOException e) {
      throw new JadiceException(ModcaLogMessages.NO_IMAGE_DATA, e, new Object[0]);
    }
  }

  @Override
  public Dimension2D getSize() {
    // Relies on init() having set resolution and pixelSize; for the package constructor that
    // happens only in doInitialize().
    return getResolution().getSize(pixelSize, Unit.JadiceDocumentUnit);
  }

  /**
   * Returns the parsed value, which may have been replaced by the constructor fallback or had its
   * y part corrected in init().
   */
  public Dimension getIocaResolution() throws JadiceException {
    return this.iocaParameter.iocaResolution;
  }

  public Dimension getIocaPixelSize() throws JadiceException {
    return this.iocaParameter.iocaPixelSize;
  }

  public int getIocaEncoding() throws JadiceException {
    return this.iocaParameter.iocaEncoding;
  }

  int getIocaUnit() throws JadiceException {
    return this.iocaParameter.iocaUnits;
  }

  /**
   * Swaps the first and third byte of each three-byte group in place and returns the same array; a
   * trailing partial group is left as is. Example: 10 20 30 becomes 30 20 10.
   */
  private byte[] convertRGBToYCRCB(byte[] imgData) {
    for (int i = 0; i + 2 < imgData.length; i = i + 3) {
      final byte tmpByte = imgData[i];
      final byte g = imgData[i + 1];
      imgData[i + 0] = imgData[i + 2];
      imgData[i + 1] = g;
      imgData[i + 2] = tmpByte;
    }
    return imgData;
  }

  protected CacheableRendering doCreateCacheableRendering() throws JadiceException {
    // Each call builds the render tree anew through doInitialize().
    return new CacheableRendering(doInitialize(), 1024);
  }

  /**
   * Wraps the raw bytes as an interleaved raster with a row stride of width times band count. One
   * band uses a gray color model, more bands use sRGB. The image is encoded with the first JPEG
   * writer, and null is returned when no writer exists or writing fails.
   */
  private byte[] compressToJPG(final byte[] imgData, final Dimension dimension,
      final int numOfBands) {

    final long t1 = System.currentTimeMillis();

    byte[] data = null;
    try {
      Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersBySuffix("jpeg");
      if (!imageWriters.hasNext()) {
        log.error(ModcaLogMessages.IOCA_JPEG_COLOR_FIX_NO_IMAGE_WRITER);
        return null;
      }
      final ImageWriter imageWriter = imageWriters.next();

      // The raster shares the input array rather than copying it, so imgData must hold at least
      // width * height * numOfBands bytes.
      final WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(imgData, 1),
          dimension.width, dimension.height, dimension.width * numOfBands, numOfBands,
          (numOfBands == 1) ? new int[] { 0 } : new int[] { 0, 1, 2 }, null);
      ComponentColorModel colorModel = null;
      if (numOfBands == 1) {
        colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
            new int[] { 8 }, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
      } else {
        colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
            new int[] { 0, 1, 2 }, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
      }
      final BufferedImage bufferedImage = new BufferedImage(colorModel, raster, false, null);

      ByteArrayOutputStream baos = null;
      baos = new ByteArrayOutputStream();
      imageWriter.setOutput(new MemoryCacheImageOutputStream(baos));
      final ImageWriteParam jpegParams = imageWriter.getDefaultWriteParam();
      jpegParams.setCompressionMode(ImageWriteParam.MODE_DEFAULT);
      imageWriter.write(null, new IIOImage(bufferedImage, null, null), jpegParams);
      imageWriter.reset();
      imageWriter.dispose();
      bufferedImage.flush();

      data = baos.toByteArray();
      baos.close();

    } catch (final IOException e) {
      log.error(ModcaLogMessages.IOCA_JPEG_COLOR_FIX_ERROR, e);
    }

    final long t2 = System.currentTimeMillis();
    if (log.isDebugEnabled()) log.debug("JPEG color fix took " + (t2 - t1) + " ms");

    return data;
  }

  protected Dimension getPixelSize() {
    return pixelSize;
  }

}
