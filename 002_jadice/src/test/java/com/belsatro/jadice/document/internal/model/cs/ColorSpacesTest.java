/*
 * Three conversion checks. CMYK and YCbCrK values must survive a round trip within 0.01, and a
 * LUT16 grid point set to 1.0 must be stored as 0xFFFF.
 */
package com.belsatro.jadice.document.internal.model.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.internal.cms.icc.LUT;
import com.belsatro.jadice.document.internal.cms.icc.TagType;

import org.junit.Test;

public class ColorSpacesTest {
  @Test
  public void whiteCmykMapsBackToNoInk() {
    final ColorSpaceDeviceCMYK cs = ColorSpaceDeviceCMYK.INSTANCE;
    // An all-zero array is CMYK with no ink.
    assertArrayEquals(new float[4], cs.fromCIEXYZ(cs.toCIEXYZ(new float[4])), 0.01f);
  }

  @Test
  public void whiteYCbCrKRoundTripsToWhite() {
    final ColorSpaceYCbCrK cs = ColorSpaceYCbCrK.INSTANCE;
    assertArrayEquals(new float[] { 1, 1, 1 }, cs.toRGB(cs.fromRGB(new float[] { 1, 1, 1 })), 0.01f);
  }

  @Test
  public void lutGridPointKeepsFullIntensity() {
    final LUT lut = new LUT(TagType.LUT16, 1, 1, 2);
    // Grid index 1 set to 1.0 must appear in row 1 of the table as the largest 16-bit value.
    lut.setCLUTPoint(new int[] { 1 }, new double[] { 1.0 });
    assertEquals(0xFFFF, lut.getCLUTTable()[1][0]);
  }
}
