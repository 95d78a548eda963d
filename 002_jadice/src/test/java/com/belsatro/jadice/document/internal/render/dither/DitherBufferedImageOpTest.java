/*
 * Checks two image filters. Stucki dithering of an even mid-gray must give only black and white,
 * in about equal numbers, and the ITU_R_BT601 grayscale filter must weight the channels while
 * keeping alpha.
 */
package com.belsatro.jadice.document.internal.render.dither;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.internal.render.dither.filter.Stucki;
import com.belsatro.jadice.document.internal.render.dither.filter.gs.ITU_R_BT601;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class DitherBufferedImageOpTest {

  private static BufferedImage filled(int w, int h, int type, int argb) {
    final BufferedImage bi = new BufferedImage(w, h, type);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        bi.setRGB(x, y, argb);
      }
    }
    return bi;
  }

  @Test
  public void stuckiTurnsMidGrayIntoHalfBlackHalfWhite() {
    final BufferedImage result = new Stucki().filter(filled(40, 40, BufferedImage.TYPE_INT_RGB, 0xff808080), null);

    int white = 0;
    for (int y = 0; y < 40; y++) {
      for (int x = 0; x < 40; x++) {
        // Alpha is masked off, so any pixel that is not white must be pure black.
        final int rgb = result.getRGB(x, y) & 0xffffff;
        if (rgb == 0xffffff) {
          white++;
        } else {
          assertEquals(0, rgb);
        }
      }
    }
    // Half of 40 * 40 = 1600 pixels is 800, matching gray 0x80 (128 of 255); the tolerance of 40
    // allows 2.5 percent either way.
    assertEquals(800, white, 40);
  }

  @Test
  public void grayscaleWeighsTheChannelsAndKeepsAlpha() {
    final BufferedImage result =
        new ITU_R_BT601().filter(filled(2, 2, BufferedImage.TYPE_INT_ARGB, 0x80ff0000), null);

    // 0.299 * 255 rounds to 76
    assertEquals(0x804c4c4c, result.getRGB(1, 1));
  }
}
