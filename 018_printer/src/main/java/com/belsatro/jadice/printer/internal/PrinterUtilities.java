package com.belsatro.jadice.printer.internal;

import com.belsatro.jadice.printer.OutputReferenceBase;

import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.util.HashMap;

import javax.print.attribute.standard.MediaSizeName;

/**
 * Class for gathering static helper methods.
 * All misc variable and methods should be implemented in this class.
 */
public final class PrinterUtilities {
  /** Default Mediasizes (ISO A0 -> ISO A10, Legal, Letter)*/
  public final static MediaSizeName[] MEDIASIZE_DEFAULTS =
      {
          MediaSizeName.ISO_A4,
          MediaSizeName.ISO_A5,
          MediaSizeName.ISO_A6,
          MediaSizeName.ISO_A7,
          MediaSizeName.ISO_A8,
          MediaSizeName.ISO_A9,
          MediaSizeName.ISO_A10,
          MediaSizeName.ISO_A0,
          MediaSizeName.ISO_A1,
          MediaSizeName.ISO_A2,
          MediaSizeName.ISO_A3,
          MediaSizeName.NA_LEGAL,
          MediaSizeName.NA_LETTER
      };

  /** Names for MediaSizeName enums mapping (name can be used as key in localization) */
  public final static HashMap<MediaSizeName, String> MEDIASIZE_NAME_MAPPING = new HashMap<MediaSizeName, String>();

  static {
    // simple names
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A0, "DIN A0");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A1, "DIN A1");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A2, "DIN A2");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A3, "DIN A3");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A4, "DIN A4");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A5, "DIN A5");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A6, "DIN A6");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A7, "DIN A7");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A8, "DIN A8");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A9, "DIN A9");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_A10, "DIN A10");

    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B0, "ISO B0");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B1, "ISO B1");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B2, "ISO B2");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B3, "ISO B3");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B4, "ISO B4");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B5, "ISO B5");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B6, "ISO B6");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B7, "ISO B7");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B8, "ISO B8");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B9, "ISO B9");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_B10, "ISO B10");

    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B0, "JIS B0");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B1, "JIS B1");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B2, "JIS B2");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B3, "JIS B3");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B4, "JIS B4");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B5, "JIS B5");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B6, "JIS B6");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B7, "JIS B7");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B8, "JIS B8");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B9, "JIS B9");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JIS_B10, "JIS B10");

    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_C0, "ISO C0");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_C1, "ISO C1");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_C2, "ISO C2");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_C3, "ISO C3");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_C4, "ISO C4");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_C5, "ISO C5");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_C6, "ISO C6");

    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_LETTER, "North American Letter");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_LEGAL, "North American Legal");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_10X13_ENVELOPE, "North American 10X13");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_10X14_ENVELOPE, "North American 10X14");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_10X15_ENVELOPE, "North American 10X15");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_5X7, "North American 5X7");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_6X9_ENVELOPE, "North American 6X9");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_7X9_ENVELOPE, "North American 7X9");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_8X10, "North American 8X10");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_9X11_ENVELOPE, "North American 9X11");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_9X12_ENVELOPE, "North American 9X12");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_NUMBER_10_ENVELOPE, "North American Number 10");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_NUMBER_11_ENVELOPE, "North American Number 11");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_NUMBER_12_ENVELOPE, "North American Number 12");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_NUMBER_14_ENVELOPE, "North American Number 14");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.NA_NUMBER_9_ENVELOPE, "North American Number 9");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.TABLOID, "Tabloid");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.ISO_DESIGNATED_LONG, "ISO designated long size");
    MEDIASIZE_NAME_MAPPING.put(MediaSizeName.JAPANESE_POSTCARD, "Japanese Postcard");
  }

  /**
   * Compares two PageFormat objects, if they are equal
   * @param p1 - First pageformat to compare
   * @param p2 - Second pageformat to compare
   * @return <code>true</code> if equal, <code>false</code> if not
   */
  public static boolean comparePageFormat(PageFormat p1, PageFormat p2) {
    // Compares with exact double equality, so values that differ only by rounding count as
    // different. A null argument throws NullPointerException.
    return p1.getOrientation() == p2.getOrientation()
        && p1.getHeight() == p2.getHeight()
        && p1.getImageableHeight() == p2.getImageableHeight()
        && p1.getImageableWidth() == p2.getImageableWidth()
        && p1.getImageableX() == p2.getImageableX()
        && p1.getImageableY() == p2.getImageableY()
        && p1.getWidth() == p2.getWidth();
  }

  /**
   * Rectangle conform to OutputReferenceBase selection
   *
   * @param pageFormat
   *            Page format of the current context
   * @param outputRef
   *            Current reference base
   * @return Imageable rectangle
   */
  public static Rectangle2D getImageableArea(final PageFormat pageFormat, final OutputReferenceBase outputRef) {
    // Only PAGEFORMAT yields the imageable area. Every other value, including null, gives the
    // whole page at origin 0,0.
    return (outputRef == OutputReferenceBase.PAGEFORMAT) ? new Rectangle2D.Double(pageFormat.getImageableX(),
        pageFormat.getImageableY(), pageFormat.getImageableWidth(), pageFormat.getImageableHeight())
        : new Rectangle2D.Double(0, 0, pageFormat.getWidth(), pageFormat.getHeight());
  }

  /**
   * Conversion method between 1/72 inch and metric
   *
   * @param inchVal
   *            Value in 1/72 inch
   * @return Value in MM, equivalent to the given value; never negative.
   */
  public static double InchToMM(double inchVal) {
    // 72 units per inch and 25.4 mm per inch, e.g. 595.0 gives 595 × 25.4 / 72 ≈ 209.9 mm.
    // Negative input is clamped to 0.
    return Math.max(0, inchVal * 25.4 / 72.0);
  }

  /**
   * Conversion method between metric and 1/72 inch
   *
   * @param mmVal
   *            value in MM
   * @return value in 1/72 inch, equivalent to MM; never negative.
   */
  public static double MMToInch(double mmVal) {
    // Inverse of InchToMM, e.g. 210 mm gives 210 × 72 / 25.4 ≈ 595.3. Negative input is clamped to
    // 0.
    return Math.max(0, mmVal * 72.0 / 25.4);
  }

  /**
   * Hidden constructor, only static method are available
   */
  private PrinterUtilities() {}
}
