/*
 * Groups the XYZ colorants of red, green and blue primaries, converting them together to xyY and
 * serialising them as nine fixed-point values in red, green, blue order.
 */
package com.belsatro.jadice.document.internal.cms;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class CIEXYZTriple {

  public final CIEXYZ red;
  public final CIEXYZ green;
  public final CIEXYZ blue;


  public CIEXYZTriple(CIEXYZ red, CIEXYZ green, CIEXYZ blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public CIExyYTriple to_xyYTriple() {
    return new CIExyYTriple(red.to_xyY(), green.to_xyY(), blue.to_xyY());
  }

  public void write(ImageOutputStream os) throws IOException {
    red.write(os);
    green.write(os);
    blue.write(os);
  }

  /**
   * Reads red, green, blue in the order write emits them; reordering either side would swap
   * primaries.
   */
  public static CIEXYZTriple read(ImageInputStream is) throws IOException {
    CIEXYZ red = CIEXYZ.read(is);
    CIEXYZ green = CIEXYZ.read(is);
    CIEXYZ blue = CIEXYZ.read(is);
    return new CIEXYZTriple(red, green, blue);
  }
}
