package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

/**
 * A 1 bit image whose 0 pixels show the color <code>min</code> and 1 pixels <code>max</code>,
 * alpha included.
 */
public class BiLevelRenderedImage extends ByteMultiPixelPackedRenderedImage {

  /**
   * @param scanlineStride the bytes from one row to the next
   */
  public BiLevelRenderedImage(SeekableInputStream input, Dimension size, int scanlineStride, Color min, Color max) {
    super(input, size, scanlineStride, 1, new IndexColorModel(1, 2, new int[]{min.getRGB(), max.getRGB()}, 0,
        min.getAlpha() < 255 || max.getAlpha() < 255, -1, DataBuffer.TYPE_BYTE));
  }
}
