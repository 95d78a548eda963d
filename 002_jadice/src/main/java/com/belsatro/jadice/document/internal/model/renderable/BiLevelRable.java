package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.render.j2d.rendered.BiLevelRenderedImage;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.RenderedImage;

/**
 * 1-bit image, input must not be modified.
 */

public class BiLevelRable
    extends StreamFactoryRable {
  /**
   * Row stride, passed unchanged to BiLevelRenderedImage.
   */
  private final int scanlineStride;
  private Color min;
  private Color max;

  public BiLevelRable(Dimension size, int scanlineStride, SeekableInputStream inputData) {
    // Defaults map the minimum value to black and the maximum to white.
    this(size, scanlineStride, inputData, Color.BLACK, Color.WHITE);
  }

  public BiLevelRable(Dimension size, int scanlineStride, SeekableInputStream inputData, Color min, Color max) {
    super(size, inputData);
    this.scanlineStride = scanlineStride;
    this.min = min;
    this.max = max;
  }

  public Rable createSnapshot() {
    // The snapshot shares the size Dimension and input with this instance; the colors are taken as
    // they are now, so later setMin/setMax calls do not reach it.
    return new BiLevelRable(size, scanlineStride, input, min, max);
  }

  public RenderedImage createRendering(RenderingHints renderingHints) {
    // Every call builds a new image from the current colors and the same input.
    return new BiLevelRenderedImage(input, getSize(), scanlineStride, min, max);
  }

  public int getScanlineStride() {
    return scanlineStride;
  }

  /**
   * Returns the color used for the minimum value.
   * 
   * @return the minimum color
   */
  public Color getMin() {
    return min;
  }

  /**
   * Returns the color used for the maximum value.
   * 
   * @return the maximum color
   */
  public Color getMax() {
    return max;
  }

  /**
   * Sets the color used for the minimum value.
   * 
   * @param min
   *          the minimum color
   */
  public void setMin(Color min) {
    this.min = min;
  }

  /**
   * Sets the color used for the maximum value.
   * 
   * @param max
   *          the maximum color
   */
  public void setMax(Color max) {
    this.max = max;
  }
}
