/*
 * Checks raster operations on small hand-made images: Box resampling to half size, a two-colour
 * bit-packed image read whole or by region, enlarging an indexed image, and turning rasters with
 * TransformOp.
 */
package com.belsatro.jadice.document.internal.render.j2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.render.j2d.op.ResizeOp;
import com.belsatro.jadice.document.internal.render.j2d.op.TransformOp;
import com.belsatro.jadice.document.internal.render.j2d.rendered.BiLevelRenderedImage;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.render.FilterType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.Test;

public class RasterPipelineTest {

  @Test
  public void halvingAveragesNeighbouringPixels() {
    final WritableRaster src = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 8, 2, 1, null);
    src.setSamples(0, 0, 8, 1, 0, new int[]{0, 0, 200, 200, 0, 100, 255, 255});
    src.setSamples(0, 1, 8, 1, 0, new int[]{0, 0, 200, 200, 0, 100, 255, 255});

    final ResizeOp op = new ResizeOp(0.5, 0.5);
    op.setFilterType(FilterType.Box);
    final WritableRaster dst = op.filter(src, null);

    assertEquals(new Rectangle(0, 0, 4, 1), dst.getBounds());
    // Each output sample is the mean of a 2 x 2 block, for example (0 + 100) / 2 = 50 for the
    // third; the two equal rows collapse into one row.
    assertArrayEquals(new int[]{0, 200, 50, 255}, dst.getSamples(0, 0, 4, 1, 0, (int[]) null));
  }

  @Test
  public void biLevelImageMapsBitsToItsColorsInAnyRegion() {
    // two rows, 10 pixels each, stride 2 bytes
    final byte[] data = {(byte) 0xa0, 0x40, (byte) 0xff, (byte) 0xc0};
    // Bits are read high bit first. In row 0 (0xa0, 0x40), pixel 1 is 0, mapped to WHITE, and
    // pixel 9 is 1. In row 1 (0xff, 0xc0), pixels 8 and 9 are 1, mapped to RED.
    final BiLevelRenderedImage image = new BiLevelRenderedImage(new MemoryInputStream(data), new Dimension(10, 2), 2,
        Color.WHITE, Color.RED);

    // The region keeps its place in the image, so its samples are addressed by image coordinates.
    final Raster region = image.getData(new Rectangle(8, 1, 2, 1));
    assertEquals(new Rectangle(8, 1, 2, 1), region.getBounds());
    assertEquals(0xffff0000, image.getColorModel().getRGB(region.getSample(8, 1, 0)));
    assertEquals(0xffffffff, image.getColorModel().getRGB(image.getData().getSample(1, 0, 0)));
    assertEquals(1, image.getData().getSample(9, 0, 0));
  }

  @Test
  public void resizesAnIndexedImageWithoutDestination() {
    final byte[] r = {0, (byte) 255}, gb = {0, 0};
    // A two-entry palette with index 0 black and index 1 red; every pixel uses index 1.
    final BufferedImage src = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, r, gb, gb));
    src.getRaster().setSamples(0, 0, 2, 2, 0, new int[]{1, 1, 1, 1});

    // With no destination the op makes one. Doubling gives 4 x 4, so (3, 3) is the last pixel and
    // must still be red.
    assertEquals(0xffff0000, new ResizeOp(2, 2).filter(src, null).getRGB(3, 3));
  }

  @Test
  public void zeroDegreesCopiesTheRaster() {
    final WritableRaster src = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 2, 1, 1, null);
    src.setSamples(0, 0, 2, 1, 0, new int[]{1, 2});

    final WritableRaster dst = new TransformOp(TransformOp.Angle.CCW0, null).filter(src, null);
    assertArrayEquals(new int[]{1, 2}, dst.getSamples(0, 0, 2, 1, 0, (int[]) null));
  }

  @Test
  public void quarterTurnOfUshortDataTurnsLikeByteData() {
    // The same op is reused for both sample types; a 2 x 1 row turns into a 1 x 2 column.
    final TransformOp op = new TransformOp(TransformOp.Angle.CCW90, null);
    for (int type : new int[]{DataBuffer.TYPE_BYTE, DataBuffer.TYPE_USHORT}) {
      final WritableRaster src = Raster.createInterleavedRaster(type, 2, 1, 1, null);
      src.setSamples(0, 0, 2, 1, 0, new int[]{1, 2});
      // counter-clockwise: the right end of the row goes to the top
      assertArrayEquals(new int[]{2, 1}, op.filter(src, null).getSamples(0, 0, 1, 2, 0, (int[]) null));
    }
  }
}
