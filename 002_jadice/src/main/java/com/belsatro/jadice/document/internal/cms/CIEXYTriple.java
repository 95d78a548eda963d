package com.belsatro.jadice.document.internal.cms;

/**
 * Colorants are specified in PCS data coded as XYZType ...The encoded XYZ
 * can be different from the tristimulus values of the colorant.
 *
 * CIEXYTRIPLE is a structure holding 3 2-D cromaticity coords that will
 * be transformed to 3 independent XYZ.
 */
public class CIEXYTriple {
  /**
   * Package-private, mutable fields with no initialisation here, so all three start as null.
   */
  CIEXYZ Red;  // Red chromaticity coords
  CIEXYZ Green; // Green chromaticity coords
  CIEXYZ Blue;
}
