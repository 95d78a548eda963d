/*
 * Builds a one-bit-per-pixel raster from an image object's child fields and adds its rendering to
 * this container. doInitialize reads the IID for resolution, size, cell size and color, and the
 * IOC for offset and orientation; it groups IRD data under the ICP cell that comes before it. Each
 * ICP cell merges its data, repacks it into byte-aligned rows through fixRasterData and, where its
 * fill area is larger than the cell, tiles the cell; the cells are then ORed into one page raster.
 * createIocaPage wraps that raster in an uncompressed IOCA stream and renders it through
 * IocaPageSegment, while the container's transform places and rotates the image.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Container for the BII page. Used to render bitonal images.
 */
class ModcaContainerBII extends ModcaContainer {
  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(ModcaContainerBII.class);

  /**
   * Represents one IOCA raster chunk or data
   *
   */
  private class ICP {
    /**
     * Cell position within the image, read from the first two words of the ICP data; both stay 0
     * for a cell built only from raster data.
     */
    int xCoffsetICP = 0;
    int yCoffsetICP = 0;
    /**
     * Size of the stored cell; the value 0xffff in the ICP data is replaced by the cell size taken
     * from the IID.
     */
    int xCsizeICP = 0;
    int yCsizeICP = 0;
    /**
     * Size of the area the cell covers; when it is larger than the cell size, the cell is repeated
     * across and down to fill it.
     */
    int xCfillICP = 0;
    int yCfillICP = 0;

    /**
     * Extent used when placing the cell into the page raster; both constructors set it equal to
     * the fill size.
     */
    int xSizeICP = 0;
    int ySizeICP = 0;

    /**
     * Byte-aligned cell bits, built lazily on the first getData call; doInitialize resets it to
     * null after copying so the array can be dropped.
     */
    byte[] cellDataICP = null;

    /**
     * Write position in cellDataICP when untiled data is copied in.
     */
    int offsetICP = 0;

    /**
     * IRD payloads in arrival order; initCellData concatenates them once and then clears the list.
     */
    Vector<byte[]> data = new Vector<byte[]>();

    /**
     * Builds a cell for raster data that has no ICP: it sits at the origin, and its cell, fill and
     * placement sizes all equal the full image size.
     */
    ICP(final int xSize, final int ySize) {
      this.xCsizeICP = xSize;
      this.xCfillICP = xSize;
      this.xSizeICP = xSize;
      this.yCsizeICP = ySize;
      this.yCfillICP = ySize;
      this.ySizeICP = ySize;
    }

    /**
     * Offset and size are big-endian unsigned words; readUnsignedShort yields 0 when the data is
     * too short, so a truncated ICP gives offset 0 or size 0.
     */
    ICP(final ModcaStruct icp, final int xSize, final int ySize) {
      final byte[] icpData = icp.getData();
      this.xCoffsetICP = readUnsignedShort(icpData, 0);
      this.yCoffsetICP = readUnsignedShort(icpData, 2);
      this.xCsizeICP = readUnsignedShort(icpData, 4);
      this.yCsizeICP = readUnsignedShort(icpData, 6);

      if (this.xCsizeICP == 0xffff) {
        this.xCsizeICP = xSize;
      }
      if (this.yCsizeICP == 0xffff) {
        this.yCsizeICP = ySize;
      }

      // The fill size words are optional: with fewer than 12 bytes, or with the value 0xffff, the
      // fill size equals the cell size, so nothing is tiled.
      if (icpData.length >= 12) {
        this.xCfillICP = (((0xff & icpData[8]) << 8) + (0xff & icpData[9]));
        this.yCfillICP = (((0xff & icpData[10]) << 8) + (0xff & icpData[11]));
        if (this.xCfillICP == 0xffff) {
          this.xCfillICP = this.xCsizeICP;
        }
        if (this.yCfillICP == 0xffff) {
          this.yCfillICP = this.yCsizeICP;
        }
      }
      else {
        this.xCfillICP = this.xCsizeICP;
        this.yCfillICP = this.yCsizeICP;
      }
      this.xSizeICP = this.xCfillICP;
      this.ySizeICP = this.yCfillICP;
    }

    void addData(final byte[] data) {
      this.data.add(data);
    }

    /**
     * Built on the first call and then reused, so data added by later addData calls does not
     * change the result.
     */
    byte[] getData() {
      if (this.cellDataICP == null) initCellData();
      return this.cellDataICP;
    }

    private void initCellData() {
      // Row width rounds up to whole bytes, e.g. a fill width of 10 gives 2 bytes per row.
      if ((this.xCsizeICP == 0) || (this.yCsizeICP == 0)) {
        // no source cell to replicate: the filled area stays blank
        this.cellDataICP = new byte[((this.xCfillICP + 7) / 8) * this.yCfillICP];
        this.data.clear();
        return;
      }

      // merge the data
      int length = 0;
      for (int n = 0; n < this.data.size(); n++) {
        length += this.data.get(n).length;
      }

      // The buffer holds at least one bit per cell pixel, rounded up to bytes, so short raster
      // data is padded with zero bits; e.g. a 10x3 cell needs (30+7)/8 = 4 bytes. The long product
      // avoids int overflow for large cells.
      final int minLength = (int) ((((long) this.xCsizeICP * this.yCsizeICP) + 7L) / 8L);
      byte[] rasterData = new byte[Math.max(length, minLength)];

      int offset = 0;
      for (int n = 0; n < this.data.size(); n++) {
        System.arraycopy(this.data.get(n), 0, rasterData, offset,
          this.data.get(n).length);
        offset += this.data.get(n).length;
      }

      // Cell rows in the data run on without padding; fixRasterData turns them into rows that each
      // start on a byte boundary, which the tiling and the page copy below expect.
      rasterData = fixRasterData(this.xCsizeICP, this.yCsizeICP, rasterData);

      // Without tiling, the repacked rows are copied as they are and cut to rowBytes × height when
      // the data is longer.
      if ((this.xCsizeICP == this.xCfillICP)
          && (this.yCsizeICP == this.yCfillICP)) {
        final int sizeLineDestination = ((this.xCsizeICP + 7) / 8);

        if (this.cellDataICP == null) {
          this.cellDataICP = new byte[sizeLineDestination * this.yCsizeICP];
        }
        final int copyLength = Math.min(rasterData.length,
          this.cellDataICP.length - this.offsetICP);
        System.arraycopy(rasterData, 0, this.cellDataICP, this.offsetICP,
          copyLength);
        this.offsetICP += copyLength;
      }
      else {
        final int sizeLineSource = ((this.xCsizeICP + 7) / 8);
        final int sizeLineDestination = ((this.xCfillICP + 7) / 8);

        // Horizontal tiling fills each destination row 8 bits at a time from the source row,
        // restarting at the row's first byte once the cell width is used up.
        if (this.xCsizeICP != this.xCfillICP) {

          final byte[] _data = new byte[sizeLineDestination * this.yCsizeICP];
          for (int y = 0; y < this.yCsizeICP; y++) {

            int lineOffsetSource = sizeLineSource * y;
            int lineOffsetDestination = sizeLineDestination * y;

            int bitSource = 0;
            int bitDestination = 0;
            int deltaBitOld = 0;

            while (bitDestination < this.xCfillICP) {
              final int sourceByteNumber = bitSource / 8;
              final int destinationByteNumber = bitDestination / 8;

              final int posSource = sourceByteNumber + lineOffsetSource;
              final int posDestination = destinationByteNumber
                  + lineOffsetDestination;

              byte sourceVal = rasterData[posSource];
              if (deltaBitOld == 0) {
                _data[posDestination] = sourceVal;
              }
              else {
                final int newByte1 = (0xff & (sourceVal << deltaBitOld));
                _data[posDestination] = (byte) newByte1;

                sourceVal = (byte) (0xff & (0x00ff & sourceVal) >>> (8 - deltaBitOld));

                _data[posDestination] |= sourceVal;
              }

              bitSource += 8;
              bitDestination += 8;

              // When the source row runs past the cell width, the surplus bits are carried in
              // deltaBitOld and the destination position steps back by the same count, so the next
              // copy of the row overwrites the padding bits. E.g. with cell width 12, bitSource
              // reaches 16 after two bytes, the surplus is 4, and bitDestination goes back from 16
              // to 12.
              if (bitSource >= this.xCsizeICP) {
                deltaBitOld = bitSource - this.xCsizeICP;
                bitDestination -= deltaBitOld;
                bitSource = 0;
              }

              // Bits past the fill width in the last byte of a row are masked off.
              if (bitDestination > this.xCfillICP) {
                int deltaBit = bitDestination - this.xCfillICP;
                _data[posDestination] = (byte) (sourceVal & (0xff << deltaBit));
              }

            }
          }
          rasterData = _data;
        }

        // Vertical tiling copies the already widened cell rows in turn, wrapping to the first row
        // after the last; e.g. a 3-row cell filled to 7 rows gives rows 0,1,2,0,1,2,0.
        if (this.yCsizeICP != this.yCfillICP) {
          byte[] _data = new byte[sizeLineDestination * this.yCfillICP];

          int posDestination = 0;
          int posSource = 0;
          for (int y = 0; y < this.yCfillICP; y++) {

            System.arraycopy(rasterData, posSource, _data, posDestination,
              sizeLineDestination);
            posDestination += sizeLineDestination;
            posSource += sizeLineDestination;
            if (posSource >= (sizeLineDestination * this.yCsizeICP)) {
              posSource = 0;
            }
          }
          rasterData = _data;
        }

        this.cellDataICP = rasterData;
      }
      // The raw chunks are no longer needed once the merged cell exists.
      this.data.clear();
    }

  }

  /**
   * Constructs this container with the given elements.
   *
   * @param struct
   * @param size
   * @param resolutionSize
   * @throws JadiceException
   */
  ModcaContainerBII(final ModcaStruct struct, final Dimension size,
      Dimension resolutionSize) throws JadiceException {
    super(struct, size, resolutionSize);
    this.doInitialize(struct);
  }

  /**
   * Initalizes this container based on the given struct.
   *
   * @param struct
   * @throws JadiceException
   */
  private void doInitialize(final ModcaStruct struct) throws JadiceException {
    int iocaXoffset = 0;
    int iocaYoffset = 0;
    int xOrientation = 0;
    // Defaults used for the rotation when no IOC is present.
    int yOrientation = MODCAConstants.ROTATION_090;

    int xResolution = 0;
    int yResolution = 0;
    int xSize = 0;
    int ySize = 0;
    int xCsize = 0;
    int yCsize = 0;
    int colorOption = 0;

    final ArrayList<ICP> icps = new ArrayList<ICP>();
    ICP currentICP = null;

    // Children are handled in order: the IID must come before any ICP, because each ICP takes its
    // default cell size from the values read so far, and each IRD belongs to the last ICP seen.
    for(final ModcaStruct field : struct.getChildren()) {
      switch (field.getCode()) {
      case MODCAConstants.IID: // image input descriptor
    	// Fixed offsets inside the IID data, each two bytes: resolution at 14 and 16, image size
    	// at 18 and 20, cell size at 28 and 30, and color at 34.
    	xResolution = field.getInt(14, 2);
        yResolution = field.getInt(16, 2);
        xSize = field.getInt(18, 2);
        ySize = field.getInt(20, 2);
        this.putProperty("property_key_size",  new Dimension(xSize, ySize));

        xCsize = field.getInt(28, 2);
        yCsize = field.getInt(30, 2);

        // This value is used when the IID is too short to hold the color field.
        colorOption = 0xFF07;
        if (field.getData().length >= 36) {
          colorOption = field.getInt(34, 2);
        }

        break;
      case MODCAConstants.IOC: // image output control
        // The IOC offset is two 3-byte values, followed by the two 2-byte orientation values.
        iocaXoffset = field.getInt(0, 3);
        iocaYoffset = field.getInt(3, 3);
        xOrientation = field.getInt(6, 2);
        yOrientation = field.getInt(8, 2);

        break;
      case MODCAConstants.ICP: // image cell position
        currentICP = new ICP(field, xCsize, yCsize);
        icps.add(currentICP);
        break;
      case MODCAConstants.IRD: // image raster data
        if(currentICP == null) { // raster data without a preceding cell position
          currentICP = new ICP(xSize, ySize);
          icps.add(currentICP);
        }
        currentICP.addData(field.getData());
        break;
      }
    }

    // With no cell, nothing is rendered and no transform or resolution property is set; only a
    // warning is logged.
    if(currentICP == null || icps.isEmpty()) {
      if (LOG.isWarnEnabled())
        LOG.warn(ModcaLogMessages.BII_MISSES_CHILD, struct.getName());
      return;
    }

    int raster_xSize = 0;
    int raster_ySize = 0;

    // The page raster must reach the far edge of every cell, so its size is the largest offset
    // plus placement size; e.g. cells at x 0 and x 100, each 64 wide, give a width of 164.
    for (final ICP icp : icps) {
      if ((icp.xCoffsetICP + icp.xSizeICP) > raster_xSize)
        raster_xSize = (icp.xCoffsetICP + icp.xSizeICP);
      if ((icp.yCoffsetICP + icp.ySizeICP) > raster_ySize)
        raster_ySize = (icp.yCoffsetICP + icp.ySizeICP);
    }

    int size_xRaster = 0;
    int size_yRaster = 0;

    // offset subtracted from the cell positions; only set when the origin is derived from the cells
    int cellOriginX = 0;
    int cellOriginY = 0;

    // When the IOC gives no offset, the smallest cell offsets become the origin, so empty space
    // before the first cell is dropped from the raster and moved into the transform instead.
    if ((iocaXoffset == 0) && (iocaYoffset == 0)) {
      Iterator<ICP> iterator = icps.iterator();

      ICP icp = iterator.next();
      int minX = icp.xCoffsetICP;
      int minY = icp.yCoffsetICP;

      while (iterator.hasNext()) {
        icp = iterator.next();
        if (icp.xCoffsetICP < minX)
          minX = icp.xCoffsetICP;
        if (icp.yCoffsetICP < minY)
          minY = icp.yCoffsetICP;
      }

      // The x origin is rounded down to a multiple of 8 so each cell keeps its bit position within
      // a byte; e.g. a smallest x of 13 gives origin 8, and a cell at 13 then starts at bit 5.
      iocaXoffset = (minX / 8) * 8;

      iocaYoffset = minY;

      cellOriginX = iocaXoffset;
      cellOriginY = iocaYoffset;

      raster_xSize -= iocaXoffset;
      raster_ySize -= iocaYoffset;
    }

    size_xRaster = raster_xSize;
    size_yRaster = raster_ySize;

    final int sizeXLineDestination = ((raster_xSize + 7) / 8);
    byte[] raster_data = null;
    raster_data = new byte[sizeXLineDestination * raster_ySize];

    // Cells are combined with OR, so overlapping cells add set bits rather than replace them.
    for (final ICP icp : icps) {

      // copy the cell data into the raster
      final byte[] icpData = icp.getData();
      // Drops the cell array once it is copied, so it can be collected before the next cell is
      // built.
      icp.cellDataICP = null;

      final int sizeXLineICP = ((icp.xSizeICP + 7) / 8);
      // Start byte and bit of the cell relative to the raster origin; e.g. a relative x of 12 at
      // row 3 in a raster 40 bytes wide gives byte 1 + 3×40 = 121 and bit 4.
      final int rasterStartByte = ((icp.xCoffsetICP - cellOriginX) / 8)
          + ((icp.yCoffsetICP - cellOriginY) * sizeXLineDestination);

      int rasterStartBit = ((icp.xCoffsetICP - cellOriginX) - (8 * ((icp.xCoffsetICP - cellOriginX) / 8)));

      int srcOffset = 0;
      // A byte-aligned cell is ORed in whole bytes.
      if (rasterStartBit == 0) {
        int rasterPackOffset = rasterStartByte;
        for (int y = 0; y < icp.ySizeICP; y++) {
          for (int x = 0; x < sizeXLineICP; x++) {
            raster_data[rasterPackOffset + x] |= icpData[srcOffset + x];
          }
          srcOffset += sizeXLineICP;
          rasterPackOffset += sizeXLineDestination;
        }
      }
      else {
        // Otherwise each source byte is split: its high bits go to the low end of the current
        // raster byte and its low bits to the high end of the next one. E.g. at bit 3, the top 5
        // bits land in this byte and the lower 3 in the next. The bounds check stops the spill at
        // the end of the raster.
        int rasterPackOffset = rasterStartByte;
        for (int y = 0; y < icp.ySizeICP; y++) {
          for (int x = 0; x < sizeXLineICP; x++) {
            raster_data[rasterPackOffset + x] |= (byte) ((0x00ff & icpData[srcOffset
                                                                           + x]) >>> rasterStartBit);
            if ((rasterPackOffset + x + 1) < raster_data.length)
              raster_data[rasterPackOffset + x + 1] |= (byte) (icpData[srcOffset
                                                                       + x] << (8 - rasterStartBit));
          }
          srcOffset += sizeXLineICP;
          rasterPackOffset += sizeXLineDestination;
        }
      }
    }
    icps.clear();

    // The image offset becomes a translation of offset × 10 × 7200 / resolution; e.g. an offset of
    // 300 at resolution 3000 moves the image by 7200.
    final double xPos = (iocaXoffset * 10.0 * (7200.0 / xResolution));
    final double yPos = (iocaYoffset * 10.0 * (7200.0 / yResolution));

    final AffineTransform transform = new AffineTransform();
    transform.translate(xPos, yPos);
    // Angles other than 90, 180 and 270 leave the image unrotated.
    switch (ModcaUtils.parseRotation(xOrientation, yOrientation)) {
      case 90:
        transform.rotate(Math.PI / 2);
        break;
      case 180:
        transform.rotate(Math.PI);
        break;
      case 270:
        transform.rotate(-Math.PI / 2);
        break;
    }

    this.setTransformation(transform);

    // size_xRaster and size_yRaster already exclude the derived origin.
    this.createIocaPage(raster_data, size_xRaster, size_yRaster, xResolution,
        yResolution, colorOption);

    // The stored resolution is a tenth of the IID value, e.g. 2400 becomes 240.
    this.putProperty("property_key_resolution",
        new Resolution(xResolution / 10, yResolution / 10));
  }

  @Override
  public String toString() {
    return "ModcaElementBII[" + this.getName() + "]";
  }

  /**
   * Reads a big-endian unsigned 16-bit value, or returns 0 when index+1 is past the end of the
   * array.
   */
  private static int readUnsignedShort(final byte[] data, final int index) {
    if (index + 1 >= data.length) return 0;
    return (((0xff & data[index]) << 8) + (0xff & data[index + 1]));
  }

  /**
   * Fixes the given raster data before it's being rendered.
   *
   * @param width
   * @param height
   * @param icpData
   * @return fixed raster of the given data.
   */
  private byte[] fixRasterData(final int width, final int height,
      final byte[] icpData) {
    // Width is in bits, and each output row takes (width + 7) / 8 bytes. The input is returned
    // unchanged only when width is at least 8 and a row fills whole bytes, as for width 16.
    // Otherwise every row is cut out of the continuous bit stream; e.g. width 12 gives 2-byte
    // rows, and the second row starts at bit 12.
    final int scanlineWidth = (width + 7) / 8;
    long offset = 0;

    if (width >= 8) {
      if (((scanlineWidth * 8) % width) == 0) return icpData;
    }
    final byte[] raster = new byte[height * scanlineWidth];
    int destOffset = 0;

    // Row y starts at bit offset y × width; its byte is offset / 8, and delta is the right shift
    // that brings that bit to the top of an output byte. E.g. offset 10 is byte 1 bit 2, so delta
    // is 6, and each output byte is the 16-bit value of that byte and the next, shifted right by
    // 6.
    for (int y = 0; y < height; y++) {
      int lineOffsetSource = (int) ((offset / 8L));
      int delta = (int) (offset - ((lineOffsetSource) * 8L));
      if (delta != 0) delta = 8 - delta;

      for (int x = 0; x < scanlineWidth; x++) {
        byte sourceVal = icpData[lineOffsetSource];

        // For the last input byte there is no next byte, so the unshifted byte is kept.
        if ((delta != 0) && ((lineOffsetSource + 1) < icpData.length)) {
          final byte newByte1 = (byte) (0x00ff & (0xffff & (0xff00 & (icpData[lineOffsetSource] << 8))
              | (0x00ff & icpData[lineOffsetSource + 1])) >>> delta);

          sourceVal = newByte1;
        }
        raster[destOffset++] = sourceVal;

        lineOffsetSource++;
      }
      // Clears the padding bits at the end of each row; e.g. width 12 keeps only the high 4 bits
      // of the second byte, with mask 0xF0.
      raster[destOffset - 1] &= 0x00FF & (0xFF << ((scanlineWidth * 8) - width));
      offset += width;
    }
    return raster;
  }

  /**
   * Creates an IOCA rendering from the given raster data.
   *
   * @param rasterData
   * @param width
   * @param height
   * @param xResolution
   * @param yResolution
   * @param colorOption
   * @throws JadiceException
   */
  private void createIocaPage(final byte[] rasterData, final int width,
      final int height, final int xResolution, final int yResolution,
      final int colorOption) throws JadiceException {
    // The segment is built as a list of byte arrays in stream order and joined at the end; the
    // raster goes in uncompressed with one bit per pixel.
    final List<byte[]> dataList = new ArrayList<byte[]>();

    dataList.add(new byte[] { 0x70, 0x00 }); // begin segment
    dataList.add(new byte[] { (byte) 0x91, 0x01, (byte) 0xFF }); // begin image content

    // image size parameter: resolution and size of the raster
    final byte[] trip92 = { (byte) 0x94, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00 };

    // Resolution, width and height are each written as two big-endian bytes, so only their low 16
    // bits are kept.
    trip92[3] = (byte) (0x00FF & (xResolution >>> 8)); // x_res
    trip92[4] = (byte) (0x00FF & xResolution);
    trip92[5] = (byte) (0x00FF & (yResolution >>> 8)); // y_res
    trip92[6] = (byte) (0x00FF & yResolution);

    trip92[7] = (byte) (0x00FF & (width >>> 8));
    trip92[8] = (byte) (0x00FF & width);
    trip92[9] = (byte) (0x00FF & (height >>> 8));
    trip92[10] = (byte) (0x00FF & height);

    dataList.add(trip92);

    dataList.add(new byte[] { (byte) 0x95, 0x02, 0x03, 0x01 }); // image encoding: uncompressed
    dataList.add(new byte[] { (byte) 0x96, 0x01, 0x01 }); // one bit per pixel
    dataList.add(new byte[] { (byte) 0xF6, 0x04, 0x00, 0x00, (byte) (0x00FF & (colorOption >>> 8)),
        (byte) (0x00FF & colorOption) }); // image color

    // split the raster data into chunks of at most 0xffff bytes, each preceded by a header
    int chunkLength;
    // The two-byte length field in each header caps a piece at 0xffff bytes; e.g. 150000 bytes
    // give pieces of 65535, 65535 and 18930. An empty raster gives no data pieces.
    for (int pos = 0; pos < rasterData.length; pos += chunkLength) {
      final byte[] chunkHeader = { (byte) 0xFE, (byte) 0x92, 0x00, 0x00 };
      chunkLength = 0xffff;
      if (pos + 0xffff > rasterData.length) {
        chunkLength = rasterData.length - pos;
      }
      chunkHeader[2] = (byte) (0x00FF & (chunkLength >>> 8));
      chunkHeader[3] = (byte) (0x00FF & chunkLength);
      final byte[] chunk = new byte[chunkLength];
      System.arraycopy(rasterData, pos, chunk, 0, chunk.length);
      dataList.add(chunkHeader);
      dataList.add(chunk);
    }

    int totalLen = 0;
    dataList.add(new byte[] { (byte) 0x93, 0x00 }); // end image content
    dataList.add(new byte[] { 0x71, 0x00 }); // end segment

    // The total length is summed first so the stream can be copied into one array of exact size.
    final byte[][] pageSegments = new byte[dataList.size()][];
    for (int n = 0; n < dataList.size(); n++) {
      final byte[] d = dataList.get(n);
      pageSegments[n] = d;
      totalLen += d.length;
    }
    final byte[] data = new byte[totalLen];
    int offset = 0;
    for (final byte[] element : pageSegments) {
      System.arraycopy(element, 0, data, offset, element.length);
      offset += element.length;
    }

    // The assembled stream is parsed as an IOCA segment, and its rendering becomes this
    // container's content; a read failure is rethrown as a JadiceException.
    try {
      this.add(new IocaPageSegment(data, null, null, 0, 0).createRendering());
    }
    catch (final IOException e) {
      throw new JadiceException(
          ModcaLogMessages.ERROR_CREATING_IOCAPAGESEGMENT, e);
    }

  }

}
