package com.belsatro.jadice.format.bmp;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.Unit;
import com.belsatro.jadice.document.internal.cms.CIEXYZTriple;
import com.belsatro.jadice.document.internal.cms.icc.ICC;
import com.belsatro.jadice.document.internal.model.renderable.ColorLookupRable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.model.renderable.SingleBandRable;
import com.belsatro.jadice.document.internal.model.renderable.UncompressedDataRable;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Loads a BMP image into memory. Supports 1, 4, 8, 16, 24 and 32 bit uncompressed
 * BMP images as well as the RLE4 and RLE8 variants.
 * 
 */
public class BMPImageFactory {
  
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(BMPImageFactory.class);
  
  /**
   * The stream the BMP data is read from.
   */
  private final SeekableInputStream stream;
  
  /**
   * Offset in bytes from the beginning of the BITMAPFILEHEADER structure to the bitmap bits.
   */
  private int bfOffBits;
  
  /**
   * Specifies the size of the bitmap info header, in bytes. The size of the bitmap info header
   * structure should be used to skip the color table entries and locate the bitmap data.
   */
  private int biSize;
  private HeaderType headerType;
  
  // Different header types known by this implementation
  // The given length is the value of biSize for the header type.
  private enum HeaderType {
    
    OS2BMP13( 12 ), // BMP Version 2.x or OS/2 BITMAPCOREHEADER (biSize 12 bytes)
    OS2BMP20( 64 ), // OS/2 BITMAPCOREHEADER2 (biSize 64 bytes) <- very rare
    BITMAPINFOHEADER( 40 ), // Windows 3.0 BITMAPINFOHEADER (biSize 40 Bytes)
    BITMAPV2INFOHEADER( 52 ), // nonstandard (biSize 52 Bytes)
    BITMAPV3INFOHEADER( 56 ), // nonstandard (biSize 56 Bytes)
    BITMAPV4INFOHEADER( 108 ), // (biSize 108 Bytes)
    BITMAPV5INFOHEADER( 124 ); // (biSize 124 Bytes)
    
    private final int length;
    
    HeaderType( final int length ) {
      this.length = length;
    }
    
    static HeaderType byLength( final int length ) {
      for( final HeaderType t : values() ) {
        if( t.length == length ) {
          return t;
        }
      }
      return null;
    }
  }
  
  private enum CompressionType {
    
    // Constants for the compression format
    BI_RGB, BI_RLE8, BI_RLE4, BI_BITFIELDS, BI_JPEG, BI_PNG;
    
    static CompressionType byCode( final int code ) {
      // Check out of range error
      if( code < 0 || code >= values().length ) {
        return null;
      }
      return values()[code];
    }
    
  }
  
  private Dimension pixelSize = new Dimension();
  
  private int biBitCount;
  private int bytesPerLine; // Number of bytes to store the entire pixel line
  private Resolution resolution = new Resolution( 72.0F );
  private int biCompression;
  private long biSizeImage;
  private boolean isTopDown;
  private CompressionType compressionType;
  
  // ---------------------------------------
  // BITMAPINFOHEADER specific
  private int biXPelsPerMeter;
  private int biYPelsPerMeter;
  private int biClrUsed;
  
  // ---------------------------------------
  // BITMAPV3HEADER specific
  // If Compression is BI_BITFIELDS, red-, green-, blue- and alpha-pixelmasks
  private int biRedMask;
  private int biGreenMask;
  private int biBlueMask;
  private int biAlphaMask;
  
  // ---------------------------------------
  // BITMAPV4HEADER specific
  // Color space information
  private int biCSType;
  private CIEXYZTriple biEndpoints;
  private double biGammaRed;
  private double biGammaGreen;
  private double biGammaBlue;
  
  // ---------------------------------------
  // BITMAPV5HEADER specific
  private int biIntent;
  private int biProfileData;
  
  // ---------------------------------------
  // Color table data
  private byte[][] colorTables;
  
  private boolean enableAlphaChannel;
  
  /**
   * Constructor for a BMPImageFactory from an input stream
   * 
   * @param stream
   *          The inputStream for the BMP file
   */
  
  public BMPImageFactory( final SeekableInputStream stream ) {
    
    this.stream = stream;
  }
  
  /**
   * Creates the Renderable Image that represents this BMP.
   * 
   * @return Rable
   * @throws JadiceException
   *           an error occured while parsing or creating the image
   */
  public Rable createRenderableImage() throws JadiceException {
    
    ensureHeaderLoaded();
    
    // Standard Colorspace is sRGB
    final ColorSpace colorSpace = ColorSpace.getInstance( ColorSpace.CS_sRGB );
    
    // Decompress the image data and decode it
    byte[] imgDataArray = getUncompressedData();
    if( imgDataArray == null ) {
      throw new JadiceException( BMPLogMessages.BMP_DECOMPRESSION_FAILED );
    }
    
    final MemoryInputStream memoryStream = new MemoryInputStream( imgDataArray );
    memoryStream.setByteOrder( ByteOrder.LITTLE_ENDIAN );
    final SeekableInputStream[] streamArray = { memoryStream };
    Rable aRableToReturn;
    switch( compressionType ) {
      case BI_BITFIELDS:
        aRableToReturn = handleBITFIELDS( colorSpace, streamArray );
        break;
      case BI_RLE4:
      case BI_RLE8:
        aRableToReturn = handleRLE( colorSpace, memoryStream );
        break;
      case BI_RGB:
        aRableToReturn = handleRGB( colorSpace, memoryStream, streamArray );
        break;
      default:
        throw new JadiceException( BMPLogMessages.UNSUPPORTED_COMPRESSION_TYPE );
    }
    
    return aRableToReturn;
  }
  
  /**
   * Ensures, that the header structure has been loaded.
   * 
   * @throws JadiceException
   *           If loading the header failed.
   */
  protected void ensureHeaderLoaded() throws JadiceException {
    
    // Is the header already decoded?
    if( biSize == 0 ) {
      try {
        
        // Read and decode the BMPHeader
        parseBMPHeader();
        
      } catch( final JadiceException e ) {
        
        log.error( e.getMessageID(), e.getArguments() );
        throw e;
        
      }
    }
  }
  
  /**
   * Convenience function for images with RGB(A) color model.
   * <ul>
   * <li>1 bpp</li>
   * <li>4 bpp</li>
   * <li>8 bpp</li>
   * <li>16 bpp</li>
   * <li>24 bpp</li>
   * <li>32 bpp</li>
   * </ul>
   * 
   * @param colorSpace
   *          standard colorspace (sRGB)
   * @param memoryStream
   *          inputstream containing the decoded image
   * @param streamArray
   *          array holding the inputstream containing the decoded image
   * @return Rable
   * 
   * @throws JadiceException
   */
  
  private Rable handleRGB( final ColorSpace colorSpace, final MemoryInputStream memoryStream,
      final SeekableInputStream[] streamArray ) throws JadiceException {
    
    switch( biBitCount ) {
    // Indexed 1-, 4- and 8-Bit adaption, data is taken as pure integer,
    // which is decoded by ColorTables
    case 1:
    case 4:
    case 8:{
      pixelSize.width = ( 8 / biBitCount ) * bytesPerLine;
      return new ColorLookupRable( new SingleBandRable( pixelSize, biBitCount, bytesPerLine, memoryStream ),
          colorTables, colorSpace );
    }
    case 16:
      // default 15bit model with the following color bands A1 R5 G5 B5
      return new UncompressedDataRable( pixelSize, UncompressedDataRable.DataType.USHORT,
          UncompressedDataRable.SampleLayout.PACKED_SINGLE_PIXEL, null, null, new int[] { 0x00007C00, 0x000003E0,
              0x0000001F }, -1, bytesPerLine / 2, streamArray, colorSpace, 1, false );
    case 24:
      // Samples are stored as BGR
      return new UncompressedDataRable( pixelSize, UncompressedDataRable.DataType.BYTE,
          UncompressedDataRable.SampleLayout.PIXEL_INTERLEAVED, new int[] { 2, 1, 0 }, new int[] { 8, 8, 8 }, null,
          -1, bytesPerLine, streamArray, colorSpace, 1, false );
    case 32:
      // default 32bit model with the following color bands A8 R8 G8 B8
      return new UncompressedDataRable( pixelSize, UncompressedDataRable.DataType.INT,
          UncompressedDataRable.SampleLayout.PACKED_SINGLE_PIXEL, null, null, new int[] { 0x00FF0000, 0x0000FF00,
              0x000000FF }, -1, bytesPerLine / 4, streamArray, colorSpace, 1, false );
    default:
      throw new JadiceException( BMPLogMessages.INVALID_COLOR_DEPTH, biBitCount );
    }
  }
  
  private Rable handleRLE( final ColorSpace colorSpace, final MemoryInputStream memoryStream ) {
    
    return new ColorLookupRable( new SingleBandRable( pixelSize, 8, pixelSize.width, memoryStream ), colorTables,
        colorSpace );
  }
  
  /**
   * Read UncompressedDataRable with a masked ColorSpace specification
   * The Bitfields-Parameters result to an unknown ColorSpace model
   * with a certain number of color bands:Red,Green,Blue (Alpha)
   * 
   * @return UncompressedDataRable
   * @throws JadiceException
   */
  private Rable handleBITFIELDS( final ColorSpace colorSpace, final SeekableInputStream[] streamArray )
      throws JadiceException {
    
    int[] bandOffsets = null;
    int numberOfBands = 1;
    
    // Supports up to 4 color bands
    if( biAlphaMask != 0 && isEnableAlphaChannel() ) {
      bandOffsets = new int[] { biRedMask, biGreenMask, biBlueMask, biAlphaMask };
      numberOfBands = 3;
    } else {
      bandOffsets = new int[] { biRedMask, biGreenMask, biBlueMask };
    }
    
    // Find the DataType dependent on the valid PixelBandMasks
    UncompressedDataRable.DataType dataType;
    switch( biBitCount ) {
      case 16:
        dataType = UncompressedDataRable.DataType.USHORT;
        break;
      case 32:
        dataType = UncompressedDataRable.DataType.INT;
        break;
      default:
        throw new JadiceException( BMPLogMessages.INVALID_COLOR_DEPTH, biBitCount );
    }
    
    // Pure byte-wise uncompressed data can be denoted as UncompressedDataRable.
    return new UncompressedDataRable( pixelSize, dataType, UncompressedDataRable.SampleLayout.PACKED_SINGLE_PIXEL,
        null, null, bandOffsets, -1, bytesPerLine / dataType.bytesPerElement, // Scanline strideValue
        streamArray, colorSpace, numberOfBands, false );
  }
  
  /**
   * Parses the bitmap meta data and the color tables
   * 
   * @throws JadiceException
   */
  private void parseBMPHeader() throws JadiceException {
    
    if( stream == null ) {
      
      throw new JadiceException( BMPLogMessages.BMP_NO_SOURCE_DATA );
    }
    
    synchronized( stream ) {
      
      try {
        
        stream.setByteOrder( ByteOrder.LITTLE_ENDIAN );
        stream.seek( 0 );
        
        // Parse the BITMAPFILEHEADER (always 14 Bytes)
        parseBITMAPFILEHEADER();
        
        biSize = stream.readInt();
        headerType = HeaderType.byLength( biSize );
        
        // different BitmapInfoHeader - parsing scenarios
        if( null != headerType ) {
          switch( headerType ) {
            case OS2BMP13:
              parseBITMAPCOREHEADER();
              compressionType = CompressionType.BI_RGB;
              break;
            case OS2BMP20:
            case BITMAPV2INFOHEADER:
            case BITMAPV3INFOHEADER:
            case BITMAPV4INFOHEADER:
            case BITMAPV5INFOHEADER:
              parseBITMAPINFOHEADER();
              break;
            case BITMAPINFOHEADER:
              parseBITMAPINFOHEADER();
              if( compressionType == CompressionType.BI_BITFIELDS ) {
                // Read colorspace bitmasks
                biRedMask = stream.readInt();
                biGreenMask = stream.readInt();
                biBlueMask = stream.readInt();
              }
              break;
            default:
              throw new JadiceException( BMPLogMessages.INVALID_HEADER, headerType );
          }
          
        } else {
          // Header type is not known
          throw new JadiceException( BMPLogMessages.UNSUPPORTED_COMPRESSION_TYPE, biSize );
        }
        
        // Supplemental header support after re-positioning the stream onto the first byte offset related
        // to the corresponding header type
        //
        // The old header format doesn't support anything else
        if( null != headerType )
          switch( headerType ) {
            case OS2BMP13:
              break; // NOTHING TO DO;
            case OS2BMP20:
            case BITMAPV2INFOHEADER:
            case BITMAPV3INFOHEADER:
              // Skip the supplemental header bytes from the stream
              stream.seek( biSize + 14 );
              break;
            case BITMAPV4INFOHEADER:
              parseBITMAPV4HEADER();
              break;
            case BITMAPV5INFOHEADER:
              parseBITMAPV4HEADER();
              parseBITMAPV5HEADER();
              break;
            case BITMAPINFOHEADER:
              // Nothing to do here
              break;
            default:
              throw new JadiceException( BMPLogMessages.INVALID_HEADER, headerType );
          }
        
        // -------------------
        // COLOR TABLE LOAD
        // -------------------
        // Read color tables remaining after the header for indexed color. The color
        // tables consist of a blue / green / red / reserved byte per entry. BMP version 2.x images
        // do not have the reserved field, so they have 3 bytes per entry. The colorTable array may be
        // larger than the stored tables, because biClrUsed may give fewer entries than biBitCount allows
        
        if( biBitCount <= 8 ) {
          final int colorsPerEntry = headerType == HeaderType.OS2BMP13 ? 3 : 4;
          final int maxColorCount = 1 << biBitCount; // Max possible entries based on the color depth
          final int readableColorCount = biClrUsed > 0 ? Math.min( biClrUsed, maxColorCount ) : maxColorCount; // How many entries are actual in
          // the stream?
          stream.seek( biSize + 14 ); // biSize + header size = start of color table information in the stream
          this.colorTables = new byte[4][maxColorCount];
          // - Wild dynamic band selection in order to get the byte order RGB + Alpha
          final int[] bandOffsets = new int[] { 2, 1, 0, 3 };
          for( int colorEntry = 0; colorEntry < readableColorCount; colorEntry++ ) {
            for( int band = 0; band < colorsPerEntry; band++ ) {
              colorTables[bandOffsets[band]][colorEntry] = stream.readByte();
            }
          }
        }
        
        if( pixelSize.width < 0 || pixelSize.height < 0
            || (long) pixelSize.width * pixelSize.height > Integer.MAX_VALUE ) {
          throw new JadiceException( BMPLogMessages.INVALID_HEADER );
        }
        final long lineLength = ( ( (long) pixelSize.width * biBitCount + 31 ) / 32 ) * 4; // 32-alignment on number of words
        if( lineLength > Integer.MAX_VALUE || lineLength * pixelSize.height > Integer.MAX_VALUE ) {
          throw new JadiceException( BMPLogMessages.INVALID_HEADER );
        }
        bytesPerLine = (int) lineLength;
        if( biSizeImage == 0 ) {
          // The size of image may be set to zero when no compession is used. In this case the
          // actual needed value is calculated
          if( compressionType == CompressionType.BI_RGB || compressionType == CompressionType.BI_BITFIELDS ) {
            biSizeImage = bytesPerLine * pixelSize.height;
          } else {
            // If compression is used, biSizeImage field is mandatory.
            log.warn( BMPLogMessages.INVALID_SIZE_INFORMATION, biSizeImage );
            biSizeImage = Long.MAX_VALUE;
          }
        }
        
      } catch( final IOException e ) {
        throw new JadiceException( BMPLogMessages.BMP_META_DATA_IO_ERROR, e );
      }
    }
  }
  
  /**
   * Reading and decoding of the Windows V5 Header.
   * 
   * @throws IOException
   */
  private void parseBITMAPV5HEADER() throws IOException {
    
    biIntent = stream.readInt();
    biProfileData = stream.readInt();
    biProfileData = stream.readInt();
    
  }
  
  /**
   * Reading and decoding of the Windows V4 Header.
   * 
   * @throws IOException
   */
  private void parseBITMAPV4HEADER() throws IOException {
    
    // Maybe needed for masked pixel access on each pixel
    biRedMask = stream.readInt();
    biGreenMask = stream.readInt();
    biBlueMask = stream.readInt();
    biAlphaMask = stream.readInt();
    
    // Colorspace gamma information structure
    biCSType = stream.readInt();
    biEndpoints = CIEXYZTriple.read( stream );
    biGammaRed = ICC.readU16Fixed16( stream );
    biGammaGreen = ICC.readU16Fixed16( stream );
    biGammaBlue = ICC.readU16Fixed16( stream );
    
  }
  
  /**
   * Reading and decoding of the Windows V3 Header.
   * 
   * @throws IOException
   * @throws JadiceException
   */
  private void parseBITMAPINFOHEADER() throws IOException, JadiceException {
    
    final int width = stream.readInt();
    final int height = stream.readInt(); // Distinguish between vertical top-down and bottom-up order by negativity
    isTopDown = height < 0;
    pixelSize = new Dimension( width, Math.abs( height ) ); // width x height in pixels
    
    final int biPlanes = stream.readUnsignedShort(); // Number of color planes of the target device
    if( biPlanes != 1 ) {
      log.warn( BMPLogMessages.BI_PLANES_INVALID, biPlanes );
    }
    
    // Bits per pixel: Number of bits used to indicate color value of a pixel
    biBitCount = stream.readUnsignedShort();
    biCompression = stream.readInt();
    compressionType = CompressionType.byCode( biCompression );
    if( null == compressionType ) {
      throw new JadiceException( BMPLogMessages.UNSUPPORTED_COMPRESSION_TYPE, biCompression );
    }
    
    biSizeImage = stream.readUnsignedInt();
    biXPelsPerMeter = stream.readInt();
    biYPelsPerMeter = stream.readInt();
    if( biXPelsPerMeter > 0 && biYPelsPerMeter > 0 ) {
      resolution = new Resolution( biXPelsPerMeter, biYPelsPerMeter, Unit.Meter );
    }
    biClrUsed = stream.readInt();
    stream.skipBytes( 4 ); // Is biClrImportant, ignored $:-)
  }
  
  /**
   * Reads and decodes the BMP file header
   * 
   * @throws IOException
   * @throws JadiceException
   */
  private void parseBITMAPFILEHEADER() throws IOException, JadiceException {
    
    if( stream.read() == 66 && stream.read() == 77 ) { // Read the ID field
      stream.skip( 8 ); // Skip file size (4), bfReserved1+2 (4) data
      bfOffBits = stream.readInt();
    } else {
      throw new JadiceException( BMPLogMessages.INVALID_HEADER );
    }
  }
  
  /**
   * Reads the version 2.x BITMAPCOREHEADER
   * 
   * @throws IOException
   */
  private void parseBITMAPCOREHEADER() throws IOException {
    
    final int width = stream.readUnsignedShort();
    final int height = stream.readUnsignedShort(); // Distinguish between vertical top-down and bottom-up order by
    // negativity
    isTopDown = height < 0;
    pixelSize = new Dimension( width, Math.abs( height ) ); // width x height in pixels
    
    final int biPlanes = stream.readUnsignedShort(); // Number of color planes of the target device
    if( biPlanes != 1 ) {
      log.warn( BMPLogMessages.BI_PLANES_INVALID, biPlanes );
    }
    
    // Bits per pixel: Number of bits used to indicate color value of a pixel
    biBitCount = stream.readUnsignedShort();
  }
  
  /**
   * Returns a byte array of uncompressed image data.
   * 
   * @throws JadiceException
   *           invalid file or decompressing failed
   */
  
  private byte[] getUncompressedData() throws JadiceException {
    
    synchronized( stream ) {
      
      try {
        
        // For V5 headers the size of the color tables is added to the data offset
        if( headerType == HeaderType.BITMAPV5INFOHEADER ) {
          int paletteSize = 0;
          if( colorTables != null ) {
            for( final byte[] data : colorTables ) {
              if( data != null ) {
                paletteSize += data.length;
              }
            }
          }
          stream.seek( bfOffBits + paletteSize );
        } else {
          stream.seek( bfOffBits );
        }
        
        byte[] rawData = null;
        
        switch( compressionType ) {
          case BI_BITFIELDS:
          case BI_RGB:
            rawData = new byte[pixelSize.height * bytesPerLine]; // Height x Line_length
            
            // Bitmaps are stored bottom-up, so the start of the byte array
            // has to receive the last line in the bitmap
            int offset = bytesPerLine * ( pixelSize.height - 1 );
            for( int i = 0; i < pixelSize.height; i++ ) {
              stream.readFully( rawData, offset, bytesPerLine );
              offset -= bytesPerLine;
            }
            break;
          
          case BI_RLE4:
            final byte[] rawImageData = readCompressedData( biSizeImage );
            rawData = decompressRLE4( rawImageData, pixelSize.width, pixelSize.height );
            break;
          
          case BI_RLE8:
            final byte[] rawImgData = readCompressedData( biSizeImage );
            int readBytes = rawImgData.length;
            int rlePixelCount = 0;
            
            while( ( rlePixelCount = stream.read( rawImgData, readBytes, rawImgData.length - readBytes ) ) > 0 ) {
              readBytes += rlePixelCount;
            }
            rawData = decompressRLE8( rawImgData, pixelSize.width, pixelSize.height, readBytes );
            break;
          
          default:
            throw new JadiceException( BMPLogMessages.UNSUPPORTED_COMPRESSION_TYPE, compressionType );
        }
        // End of BMP type dependent decoding
        return rawData;
        
      } catch( final IOException e ) {
        
        throw new JadiceException( BMPLogMessages.BMP_DATA_IO_ERROR, e );
      }
    }
    
  }
  
  // Reads up to maxLength bytes of compressed data; Long.MAX_VALUE reads up to the end of the stream
  private byte[] readCompressedData( final long maxLength ) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[8192];
    long remaining = maxLength;
    int read;
    while( remaining > 0 && ( read = stream.read( buffer, 0, (int) Math.min( buffer.length, remaining ) ) ) > 0 ) {
      out.write( buffer, 0, read );
      remaining -= read;
    }
    if( remaining > 0 && maxLength != Long.MAX_VALUE ) {
      throw new EOFException();
    }
    return out.toByteArray();
  }
  
  // Decodes RLE4 compressed data into one nibble value per pixel byte
  private byte[] decompressRLE4( final byte[] rawIncome, final int imgWidth, final int imgHeight ) {
    
    final int unpackedImgSize = imgWidth * imgHeight;
    final byte[] unpackedImage = new byte[unpackedImgSize];
    final int incomeSize = rawIncome.length;
    
    // Bitmaps are stored bottom-up, so decoding starts at the last line
    int imgX = 0;
    int imgY = imgHeight - 1;
    byte byteToWrite;
    final int endOfLine = 0;
    final int endOfBitmap = 1;
    final int delta = 2;
    
    for( int iteration = 0; iteration + 1 < incomeSize; iteration += 2 ) {
      final byte pixelRun = rawIncome[iteration];
      final byte pixelValue = rawIncome[iteration + 1];
      // Cast: Size manipulation, Sign manipulation
      final int pixelValueInt = pixelValue & 0xff;
      final int pixelRunInt = pixelRun & 0xff;
      if( pixelRunInt == 0 ) {
        // Escape codes
        switch( pixelValueInt ) {
          case endOfLine:
            imgX = 0;
            imgY--;
            break;
          
          // End of bitmap marker, decoding continues anyway
          case endOfBitmap:
            break;
          
          case delta:
            if( iteration + 3 < incomeSize ) {
              imgX += rawIncome[iteration + 2] & 0xff;
              imgY -= rawIncome[iteration + 3] & 0xff;
              iteration += 2;
            }
            break;
          
          // Absolute mode: the second value is the number of following nibble values,
          // two of them are packed into each byte
          default:
            if( pixelValueInt > delta ) {
              int offset = imgY * imgWidth + imgX;
              int followedColorValue = 0;
              for( int i = 0; i < pixelValueInt; i++ ) {
                if( offset + i < 0 || offset + i >= unpackedImgSize
                    || iteration + followedColorValue + 2 >= incomeSize ) {
                  break;
                }
                if( i % 2 == 0 ) {
                  // Extract the 4 most significant bits
                  byteToWrite = (byte) ( ( rawIncome[iteration + followedColorValue + 2] & 0xf0 ) >> 4 );
                } else {
                  // Extract the 4 least significant bits
                  byteToWrite = (byte) ( rawIncome[iteration + followedColorValue + 2] & 0x0f );
                  followedColorValue++;
                }
                unpackedImage[offset + i] = byteToWrite;
              }
              // imgX holds the latest position, so by getting the next colorValue
              // the position of the colorValue-representation has to be adjusted
              imgX += pixelValueInt;
              // Skip the nibble values read in absolute mode
              iteration += ( ( pixelValueInt + 1 ) >> 1 ) + ( ( pixelValueInt + 1 ) >> 1 ) % 2;
            }
            break;
        }
      }
      // pixelRun is for the repetition of identical nibble values
      else {
        // Calculating the 1-dimensional displacement from 2-dimensional coordinates
        int offset = imgY * imgWidth + imgX;
        
        for( int i = 0; i < pixelRunInt; i++ ) {
          // Only write the body, no padding!!
          if( offset + i < 0 || offset + i >= unpackedImgSize ) {
            break;
          }
          if( i % 2 == 0 ) {
            // Extract the 4 most significant bits
            byteToWrite = (byte) ( ( pixelValueInt & 0xf0 ) >> 4 );
          } else {
            // Extract the 4 least significant bits
            byteToWrite = (byte) ( pixelValueInt & 0x0f );
          }
          unpackedImage[offset + i] = byteToWrite;
        }
        imgX += pixelRunInt;
      }
    }
    
    return unpackedImage;
  }
  
  // Decodes RLE8 compressed data and mirrors the lines to top-down order
  private byte[] decompressRLE8( final byte[] rawIncome, final int imgWidth, final int imgHeight, final int incomeSize ) {
    
    final int unpackedImgSize = imgWidth * imgHeight;
    final byte[] unpackedImage = new byte[unpackedImgSize];
    if( unpackedImgSize == 0 ) {
      return unpackedImage;
    }
    
    int imgCursor = 0;
    for( int iteration = 0; iteration + 1 < incomeSize; iteration += 2 ) {
      final byte pixelOperator = rawIncome[iteration];
      final byte pixelValue = rawIncome[iteration + 1];
      // Cast: Size manipulation, Sign manipulation
      final int pixelValueInt = pixelValue & 0xff;
      final int pixelOperatorInt = pixelOperator & 0xff;
      if( pixelOperatorInt == 0 ) {
        if( pixelValueInt == 0 ) {
          // EoL
          imgCursor += ( imgWidth - imgCursor % imgWidth ) % imgWidth;
        } else if( pixelValueInt != 1 ) {
          if( pixelValueInt == 2 ) {
            // Jump: the next 2 bytes are the delta vector |x|y|
            if( iteration + 3 < incomeSize ) {
              imgCursor = imgCursor + ( rawIncome[iteration + 3] & 0xff ) * imgWidth + ( rawIncome[iteration + 2] & 0xff );
              iteration += 2;
            }
          } else if( pixelValueInt > 2 ) {
            // Absolute mode: the pixel values follow 1:1
            for( int i = 0; i < pixelValueInt && imgCursor + i >= 0 && imgCursor + i < unpackedImgSize
                && iteration + i + 2 < incomeSize; i++ ) {
              unpackedImage[imgCursor + i] = rawIncome[iteration + i + 2];
            }
            imgCursor += pixelValueInt;
            iteration += pixelValueInt + pixelValueInt % 2;
          }
        }
      }
      // pixelOperator is the repeat value of the identical pixelValue
      else {
        for( int i = 0; i < pixelOperatorInt && imgCursor + i >= 0 && imgCursor + i < unpackedImgSize; i++ ) {
          unpackedImage[imgCursor + i] = (byte) pixelValueInt;
        }
        imgCursor += pixelOperatorInt;
      }
    }
    
    // Mirroring the bitmap structure in order to get the reverse buffer filling behavior
    
    final byte[] mirroredImage = new byte[unpackedImage.length];
    for( int row2 = 0; row2 < imgHeight; row2++ ) {
      for( int col = 0; col < imgWidth; col++ ) {
        mirroredImage[unpackedImgSize - ( ( row2 + 1 ) * imgWidth ) + col] = unpackedImage[row2 * imgWidth + col];
      }
    }
    return mirroredImage;
  }
  
  public Dimension getPixelSize() throws JadiceException {
    
    ensureHeaderLoaded();
    return pixelSize;
  }
  
  /**
   * Returns true, if alpha channel enabling is set else false
   * 
   * @return true, if alpha channel enabling is set else false
   */
  public boolean isEnableAlphaChannel() {
    return enableAlphaChannel;
  }
  
  /**
   * Enable use of alpha channel in BITFIELDS mode
   * 
   * @param enableAlphaChannel
   *          true, to enable alpha channel
   */
  public void setEnableAlphaChannel( final boolean enableAlphaChannel ) {
    this.enableAlphaChannel = enableAlphaChannel;
  }
  
  /**
   * True, if the bitmap is top down oriented
   * 
   * @return boolean
   * @throws JadiceException
   */
  public boolean isTopDown() throws JadiceException {
    
    ensureHeaderLoaded();
    return isTopDown;
  }
  
  /**
   * @return the resolution
   * @throws JadiceException
   */
  public Resolution getResolution() throws JadiceException {
    
    ensureHeaderLoaded();
    return resolution;
  }
  
  /**
   * Estimates the size of the final image data.
   * 
   * @return number of bytes
   * @throws JadiceException
   *           Any of the occuring exceptions
   */
  public int getSizeEstimate() throws JadiceException {
    
    ensureHeaderLoaded();
    // Uncompressed byte for the decompressed image array
    return getPixelSize().height * bytesPerLine;
  }
  
}
