/*
 * Turns one IOCA image object into render elements positioned within its MO:DCA parent. The
 * constructor runs doInitialize, which gathers the image data. In the same pass parseBOG fills
 * this object's fields from the descriptor children. The data is then decoded with
 * IocaPageSegment, and the decoded pixel size, resolution and unit replace the descriptor values.
 * The mapping option, offsets, orientation and page-segment size then give an affine transform and
 * an optional clip, in 1/7200 inch. An optional background container and an image container are
 * then added. The fields are shared state between parseBOG, doInitialize and the resolution
 * helpers, so parsing must finish before any geometry is computed.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ModcaContainerIOCA extends ModcaContainer {
  
  /**
   * Stored by doInitialize with the decoded segment's resolution, once image data has been
   * decoded.
   */
  public static final String PROPERTY_KEY_IOCA_IMAGE_RESOLUTION = "property_key_ioca_image_resolution"; //$NON-NLS-1$
  
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaContainerIOCA.class);

  /////////////////////////////////////////////////////////////////////////
  // Mapping Options
  /////////////////////////////////////////////////////////////////////////
  private static final int MIO_POSITION_AND_TRIM = 0x10;
  private static final int MIO_SCALE_TO_FIT = 0x20;
  private static final int MIO_CENTER_AND_TRIM = 0x30;
  private static final int MIO_SCALE_TO_FILL = 0x60;
  /**
   * Only 0x10, 0x20, 0x30 and 0x60 have a case of their own in doInitialize; these three codes and
   * any unknown value only log an error and keep unit scale, no clip and the plain offsets.
   */
  private static final int MIO_MIGRATION_MAPPING_POINT_TO_PEL = 0x41;
  private static final int MIO_MIGRATION_MAPPING_POINT_TO_PEL_DOUBLE_DOT = 0x42;
  private static final int MIO_MIGRATION_MAPPING_REPLICATE_AND_TRIM = 0x50;

  /**
   * Used when no 0x04 triplet in an MIO child sets another mapping option.
   */
  private int mappingOption  = MIO_SCALE_TO_FIT;

  // Image Size Parameter
  private int iddSizeX = -1;
  /**
   * -1 means no IDD child has been read yet; with image data present, doInitialize overwrites
   * these with the decoder's values.
   */
  private int iddSizeY = -1;

  // Image Resolution Parameter
  private int iddResX = -1;
  private int iddResY = -1;
  private int iddUnit = -1;

  // Image Presentation Space Parameter
  private int xOffset = 0;
  private int yOffset = 0;

  private int xOri = 0;
  /**
   * The defaults apply when no OBP child is present; the pair is turned into an angle by
   * ModcaUtils.parseRotation.
   */
  private int yOri = MODCAConstants.ROTATION_090;

  // Page Segment Size
  private int x4BresXbase = -1;
  /**
   * The base bytes pick the conversion in getX4BResolution: both zero divides the units by 10,
   * otherwise they are multiplied by 0.254 and rounded.
   */
  private int x4BresYbase = -1;
  private int x4BresXunits = -1;
  private int x4BresYunits = -1;

  private int x4CsizeX = -1;
  /**
   * Page-segment size in x4B units; getScaled4CSize converts it to image pixels and the background
   * rectangle uses it directly.
   */
  private int x4CsizeY = -1;

  /**
   * Set from the 0xF6 IDD triplet and passed to IocaPageSegment; the function set id only appears
   * in toString.
   */
  private int   iocaColorCode;
  private int   iocaFunctionSetId = 0;
  /**
   * Set from the 0x4E OBD triplet; when non-null a filled background rectangle is added.
   */
  private Color triplet0x4EColor  = null;

  ModcaContainerIOCA(ModcaStruct struct, Dimension size, Dimension resolution) throws JadiceException {
    super(struct, size, resolution);
    
    // All parsing and element building happen here, so the container is complete once the
    // constructor returns.
    doInitialize(struct);
  }

  /**
   * Concatenates the data of every IPD child in child order, skipping children with null data.
   * Every BOG child is handed to parseBOG in the same pass. An object with no image data yields
   * an empty array.
   */
  private byte[] getIocaImageData(ModcaStruct struct) {
    List<ModcaStruct> imgData = new ArrayList<ModcaStruct>();

    int iLen = 0;

    // BOG children are parsed inside this loop, so their fields are set by the time doInitialize
    // continues after this call.
    for (ModcaStruct child : struct.getChildren()) {
      switch (child.getCode()) {
      case MODCAConstants.BOG:
        parseBOG(child);
        break;
      case MODCAConstants.IPD:
        if (child.getData() != null) {
          imgData.add(child);
          iLen += child.getData().length;
        }
        break;
      }
    }

    // copy the data
    byte[] baData = new byte[iLen];
    int offset = 0;
    for (ModcaStruct imgpart : imgData) {
      System.arraycopy(imgpart.getData(), 0, baData, offset, imgpart.getData().length);
      offset += imgpart.getData().length;
    }
    imgData.clear();
    return baData;
  }

  private void doInitialize(ModcaStruct struct) throws JadiceException {
    // This call also fills the descriptor fields through parseBOG, so it must come before any of
    // the geometry below.
    byte[] imagedata = getIocaImageData(struct);

    // --- IOCA Page Segment erzeugen
    RenderElement iocaPageSeg = null;
    // Without image data nothing is decoded and no image container is added, but the geometry and
    // the background still use the descriptor values.
    if (imagedata.length > 0) {
      try {
        //TODO: the data-size should not be copied around between structures like this.
        IocaPageSegment iocaSegment = new IocaPageSegment(imagedata, new Dimension(iddSizeX, iddSizeY), //
        new Dimension(iddResX, iddResY), iddUnit, iocaColorCode);

        iocaPageSeg = iocaSegment.doInitialize();
        // ... und dessen "Planierte" Daten uebernehmen
        iddSizeX = iocaSegment.getIocaPixelSize().width;
        iddSizeY = iocaSegment.getIocaPixelSize().height;
        iddResX = iocaSegment.getIocaResolution().width;
        iddResY = iocaSegment.getIocaResolution().height;
        iddUnit = iocaSegment.getIocaUnit();

       putProperty(PROPERTY_KEY_IOCA_IMAGE_RESOLUTION, iocaSegment.getResolution());
      }
      catch (IOException e) {
        throw new JadiceException(ModcaLogMessages.ERROR_CREATING_IOCAPAGESEGMENT, e);
      }

    }

    // iocaResolution is derived from the possibly updated IDD fields; size4C is the page-segment
    // area converted to image pixels.
    Dimension pageResolution = getPageResolution();
    Dimension iocaResolution = getIDDResolution();
    Dimension size4C = getScaled4CSize();

    // Offsets start in page units (from OBP, possibly shifted by the reference point) and are
    // converted to 1/7200 inch after the switch.
    double x = xOffset;
    double y = yOffset;

    double scaleX = 1;
    double scaleY = 1;
    Rectangle2D.Double clip = null;

    switch (mappingOption) {
    case MIO_POSITION_AND_TRIM:
      // No scaling: the clip starts at the image origin and covers the page-segment area; at 300
      // pixels per inch, 600 pixels give 600 * 24 = 14400, which is two inches.
      clip = new Rectangle2D.Double(0,0,
          size4C.width * (7200.0 / iocaResolution.width), 
          size4C.height * (7200.0 / iocaResolution.height)) ;
      break;

    case MIO_SCALE_TO_FIT:
      // The image is scaled uniformly by the smaller ratio and centred on the other axis. For
      // example, an area of 600x400 with an image of 300x300 gives fX = 2 and fY = 1.333, so the
      // scale is 1.333 and x grows by (600 - 400) / 2 = 100 image pixels, converted to page units.
      double fX = size4C.width  / (double) iddSizeX;
      double fY = size4C.height / (double) iddSizeY;
      if (fX > fY)
      {
        scaleX = scaleY = fY;
        if (imagedata.length > 0)
        {
          x += (size4C.width - (iddSizeX * scaleY)) / 2D * pageResolution.width / iocaResolution.width;
        }
      }
      else
      {
        scaleX = scaleY = fX;
        if (imagedata.length > 0)
        {
          y += (size4C.height - (iddSizeY * scaleX)) / 2D * pageResolution.height / iocaResolution.height;
        }
      }
      break;

    case MIO_CENTER_AND_TRIM:
      // sx and sy are half of how far the image exceeds the area; with an image 800 pixels wide
      // and an area of 600, sx is 100. The image moves back by that amount and the clip starts
      // there.
      double sx = (iddSizeX - size4C.width) / 2D;
      double sy = (iddSizeY - size4C.height) / 2D;
      x -= sx * pageResolution.width / iocaResolution.width;
      y -= sy * pageResolution.height / iocaResolution.height;
      
      clip = new Rectangle2D.Double(
              sx * (7200.0 / iocaResolution.width), 
              sy * (7200.0 / iocaResolution.height),
              size4C.width * (7200.0 / iocaResolution.width), 
              size4C.height * (7200.0 / iocaResolution.height));
      break;

    case MIO_SCALE_TO_FILL:
      // Each axis is scaled on its own, so the aspect ratio may change.
      scaleX = size4C.width  / (double)iddSizeX;
      scaleY = size4C.height / (double)iddSizeY;
      break;

    case MIO_MIGRATION_MAPPING_POINT_TO_PEL:
    case MIO_MIGRATION_MAPPING_POINT_TO_PEL_DOUBLE_DOT:
    case MIO_MIGRATION_MAPPING_REPLICATE_AND_TRIM:
    default:
      // Unsupported options fall through with unit scale, no clip and unchanged offsets.
      if (log.isErrorEnabled()) {      
        log.error(ModcaLogMessages.MAPPING_OPTION_NOT_SUPPORTED, Integer.toHexString(mappingOption));        
      }
    }

    // Convert to 1/7200 inch
    x *= 7200.0 / pageResolution.width;
    y *= 7200.0 / pageResolution.height;

    // Translation is set before scale, so the offset is not scaled; the rotation is concatenated
    // last, so it acts on image coordinates before the scale and the translation.
    AffineTransform trans = new AffineTransform();
    trans.translate(x, y);
    trans.scale(scaleX, scaleY);

    // Rotation
    switch( ModcaUtils.parseRotation(xOri, yOri)  ) {
      // default shares the empty case 0, so any angle other than 90, 180 or 270 leaves the image
      // unrotated.
      default:
      case 0:break;
      case 90:trans.rotate(Math.PI / 2.);  break;
      case 180:trans.rotate(Math.PI);  break;
      case 270:trans.rotate(-(Math.PI / 2.));  break;
    }

    // Background Color: 
    if (triplet0x4EColor != null) {
      Container bg = new Container("background"); //$NON-NLS-1$
      bg.setNonStrokingPaint(triplet0x4EColor);
      bg.setStrokingPaint(triplet0x4EColor);      

      Dimension pageSegmentResolution = getX4BResolution();

      // The rectangle size comes from the x4C size in x4B units, so 2400 units at 240 per inch
      // give 2400 * 30 = 72000, ten inches. It uses the same x and y as the image but not its
      // transform.
      double scaledWidth = x4CsizeX * (7200.0 / pageSegmentResolution.width);
      double scaledHeight = x4CsizeY * (7200.0 / pageSegmentResolution.height);
      
      bg.add(new AWTShape( new Rectangle2D.Double(x,y, scaledWidth, scaledHeight), Shape.RenderMode.DRAW_AND_FILL_PATH));
      // The background container is added before the image container.
      add(bg);

    }

    if (iocaPageSeg != null) {
      Container contentCont = new Container("image");  //$NON-NLS-1$
      contentCont.setTransformation(trans);
      if (clip != null) {
        // A clip exists only for position-and-trim and center-and-trim.
        AWTShape awtshape = new AWTShape(clip);
        contentCont.setClipPath(awtshape);      
      }
      contentCont.add(iocaPageSeg);
      // The resolution and size properties are stored only when an image segment was built.
      add(contentCont);

      // Resolution
      putProperty("property_key_resolution", new Resolution(iocaResolution.width, iocaResolution.height)); //$NON-NLS-1$

      // Size
      putProperty("property_key_size", new Dimension(size4C.width, size4C.height)); //$NON-NLS-1$

    }
  }

  /**
   * Reads the descriptor fields of one BOG child into this object's fields. When a field
   * repeats, the last value wins.
   */
  private void parseBOG(ModcaStruct parent)
  {
    // Keeps the last OBP child so its reference point can be applied after the loop.
    ModcaStruct triplet0x4B = null;

    List<ModcaStruct> children = parent.getChildren();

    for (ModcaStruct child : children) {
      switch (child.getCode()) {
      // --- Image Size Parameter ----------
      case MODCAConstants.IDD: {
        // IDD layout: byte 0 unit, bytes 1-2 and 3-4 resolution, bytes 5-6 and 7-8 size; triplets
        // follow from byte 9.
        iddUnit = child.getInt(0, 1);
        iddResX = child.getInt(1, 2);
        iddResY = child.getInt(3, 2);
        iddSizeX = child.getInt(5, 2);
        iddSizeY = child.getInt(7, 2);

        // Triplet Data
        if (child.getData() != null && child.getData().length > 9) {
          int idtnext = 9;
          // Each entry is an id byte, a length byte and that many body bytes. For example, F6 at
          // byte 9 with length 4 reads the colour from bytes 13-14, and the next entry starts at
          // 15.
          while (idtnext < child.getData().length) {
            switch (child.getInt(idtnext++, 1)) {
            case 0xF6:
              int iLen2 = child.getInt(idtnext++, 1);
              iocaColorCode = child.getInt(idtnext + 2, 2);
              idtnext += iLen2;
              break;
            case 0xF7:
              int iLen3 = child.getInt(idtnext++, 1);
              iocaFunctionSetId = child.getInt(idtnext + 1, 1);
              idtnext += iLen3;
              break;
            default:
              // Generisch überspringen
              int iLen = child.getInt(idtnext++, 1);
              idtnext += iLen;
            }
          }
        }
        break;
      }
      // --- Mapping Option --------
      case MODCAConstants.MIO: {
        // Every 0x04 triplet in every repeating group is read; the value is masked to an unsigned
        // byte and the last one wins.
        for (Object repgroup : child.getRepeatingGroups()) {
          for (ModcaStruct.Triplet triplet : (List<ModcaStruct.Triplet>) repgroup) {
            switch (triplet.bId) {
            case 0x04:
              mappingOption = (0x000000FF & triplet.getInt(0, 1));
              break;
            }
          }
        }
        break;
      }
      // --- Image Presentation Space Parameter --------
      case MODCAConstants.OBP:
        triplet0x4B = child;
        // The offsets are signed 3-byte values at bytes 2 and 5; the orientations are 2-byte
        // values at bytes 8 and 10.
        xOffset = child.getSInt(2 ,3);
        yOffset = child.getSInt(5 ,3);
        xOri = child.getInt(8, 2);
        yOri = child.getInt(10, 2);
        break;
      // --- Page Segment Size and Background --------
      case MODCAConstants.OBD: {
        List<ModcaStruct.Triplet> xTriplets = child.getTriplets();
        for (ModcaStruct.Triplet xTriplet : xTriplets) {

          switch (xTriplet.bId) {
          case 0x4B:
            // x4BresXbase & x4BresYbase belong together with
            // x4CsizeX & x4CsizeY
            x4BresXbase = xTriplet.getInt(0, 1);
            x4BresYbase = xTriplet.getInt(1, 1);
            x4BresXunits = xTriplet.getInt(2, 2);
            x4BresYunits = xTriplet.getInt(4, 2);
            break;
          case 0x4C:
            // Width and height are 3-byte values at bytes 1 and 4.
            x4CsizeX = xTriplet.getInt(1, 3);
            x4CsizeY = xTriplet.getInt(4, 3);
            break;
          case 0x4E:
            triplet0x4EColor = ModcaColor.getExtendedColor(xTriplet.data);
            break;
          }
        }
        break;
      }
      } /* end switch (PSEG FAC) */
    } //for

    // --- Verschiebung um Bezugspunkt vorgesehen?
    if (triplet0x4B != null && mappingOption == MIO_POSITION_AND_TRIM) {
      xOffset += triplet0x4B.getInt(13, 3);
      yOffset += triplet0x4B.getInt(16, 3);
    }
  }

  @Override
  public String toString() {
    return "ModcaElementIOCA[" + getName() + "] [FS " + iocaFunctionSetId + "]";
  }

  /**
   * With unit 0 the value is divided by 10, so 2400 gives 240. Otherwise it is multiplied by
   * 0.254 and rounded to the nearest integer, since 500 is half of 1000. For example, 1181
   * gives (500 + 299974) / 1000 = 300. Two-byte inputs cannot overflow int here.
   */
  Dimension getIDDResolution() // TODO: inline
  {
    Dimension imageDescriptorResolution;

    if (iddUnit == 0)
      imageDescriptorResolution = new Dimension(iddResX / 10, iddResY / 10);
    else
      imageDescriptorResolution = new Dimension((500 + (254 * iddResX)) / 1000, (500 + (254 * iddResY)) / 1000);

    return imageDescriptorResolution;
  }

  /**
   * Both base bytes must be zero to divide by 10; for example, 2400 units give 240, and 1181 units
   * with a non-zero base give 300.
   */
  private Dimension getX4BResolution() {
    Dimension oA4BResolution;

    if (x4BresXbase == 0 && x4BresYbase == 0)
      oA4BResolution = new Dimension(x4BresXunits / 10, x4BresYunits / 10);
    else
      // (500+(254*units))/1000
      oA4BResolution = new Dimension((500 + (254 * x4BresXunits)) / 1000, (500 + (254 * x4BresYunits)) / 1000);

    return oA4BResolution;
  }

  /**
   * Converts the x4C size into image pixels as size / x4B resolution * IDD resolution, so 2400 at
   * 240 with an IDD resolution of 300 gives 3000.
   */
  private Dimension getScaled4CSize() // TODO: correct name?
  {
    Dimension A4BResolution = getX4BResolution();
    Dimension iddResolution = getIDDResolution();

    int scaledSizeX = Math.round((x4CsizeX / (float) A4BResolution.width) * iddResolution.width);
    int scaledSizeY = Math.round((x4CsizeY / (float) A4BResolution.height) * iddResolution.height);

    return new Dimension(scaledSizeX, scaledSizeY);
  }
}
