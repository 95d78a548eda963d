package com.belsatro.jadice.document.internal.render.j2d.op;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Filtered resampling in two passes: each needed source row is filtered horizontally to the
 * destination width, and the filtered rows are accumulated with the vertical weights of each
 * destination row. Weights are fixed point numbers with {@link #WEIGHTBITS} fraction bits.
 * <p>
 * The mapping from source to destination coordinates is fixed at construction; {@link #resize}
 * then computes any part of the destination from any part of the source.
 */
public abstract class Resize {
  /** The fraction bits of the filter weights. */
  protected static final int WEIGHTBITS = 14;

  private final double scaleX;
  private final double scaleY;
  private final double srcX;
  private final double srcY;
  private final double dstX;
  private final double dstY;

  private int[] bitsPerChannel = {8};

  /**
   * Scales by the given factors (destination size over source size), around the origin.
   */
  public Resize(double scaleX, double scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.srcX = this.srcY = this.dstX = this.dstY = 0;
  }

  /**
   * Maps the source bounds onto the destination bounds, both in absolute coordinates.
   */
  public Resize(Rectangle2D srcBounds, Rectangle2D dstBounds) {
    this.scaleX = dstBounds.getWidth() / srcBounds.getWidth();
    this.scaleY = dstBounds.getHeight() / srcBounds.getHeight();
    this.srcX = srcBounds.getX();
    this.srcY = srcBounds.getY();
    this.dstX = dstBounds.getX();
    this.dstY = dstBounds.getY();
  }

  /**
   * Creates a row for the given source and destination objects, <code>length</code> pixels long.
   */
  protected abstract Scanline createScanline(Object src, Object dst, int length);

  /**
   * Sets the significant bits of the source samples, one entry per channel.
   */
  public void setBitsPerChannel(int[] bitsPerChannel) {
    this.bitsPerChannel = bitsPerChannel;
  }

  public int[] getBitsPerChannel() {
    return bitsPerChannel;
  }

  public Rectangle2D srcBoundsToDstBounds(Rectangle2D r) {
    return new Rectangle2D.Double((r.getX() - srcX) * scaleX + dstX, (r.getY() - srcY) * scaleY + dstY,
        r.getWidth() * scaleX, r.getHeight() * scaleY);
  }

  /**
   * Like {@link #srcBoundsToDstBounds(Rectangle2D)}, with the edges rounded to whole pixels.
   */
  public Rectangle srcBoundsToDstBoundsOnGrid(Rectangle2D r) {
    final Rectangle2D d = srcBoundsToDstBounds(r);
    final int x = (int) Math.round(d.getMinX());
    final int y = (int) Math.round(d.getMinY());
    return new Rectangle(x, y, (int) Math.round(d.getMaxX()) - x, (int) Math.round(d.getMaxY()) - y);
  }

  public Rectangle2D dstBoundsToSrcBounds(Rectangle2D r) {
    return new Rectangle2D.Double((r.getX() - dstX) / scaleX + srcX, (r.getY() - dstY) / scaleY + srcY,
        r.getWidth() / scaleX, r.getHeight() / scaleY);
  }

  /**
   * Computes the destination pixels within <code>dstBounds</code> from the source pixels within
   * <code>srcBounds</code>. Source pixels outside these bounds count as missing; the weights of
   * the others are raised to make up for them.
   */
  protected void resize(Object src, Rectangle2D srcBounds, Object dst, Rectangle2D dstBounds, Filter xFilter,
      Filter yFilter) {
    final int sx0 = (int) Math.floor(srcBounds.getMinX());
    final int sy0 = (int) Math.floor(srcBounds.getMinY());
    final int sw = (int) Math.ceil(srcBounds.getMaxX()) - sx0;
    final int sh = (int) Math.ceil(srcBounds.getMaxY()) - sy0;
    final int dx0 = (int) Math.floor(dstBounds.getMinX());
    final int dy0 = (int) Math.floor(dstBounds.getMinY());
    final int dw = (int) Math.ceil(dstBounds.getMaxX()) - dx0;
    final int dh = (int) Math.ceil(dstBounds.getMaxY()) - dy0;
    if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
      return;
    }

    final int channels = bitsPerChannel.length;
    final int[] sshift = new int[channels];
    final int[] shift = new int[channels];
    for (int c = 0; c < channels; c++) {
      sshift[c] = Math.max(0, bitsPerChannel[c] - 8);
      shift[c] = WEIGHTBITS;
    }

    // horizontal weights, relative to the first source column
    final ParameterizedFilter xpf = new ParameterizedFilter(xFilter, scaleX);
    final Weighttab[] xweights = new Weighttab[dw];
    for (int i = 0; i < dw; i++) {
      final double center = (dx0 + i + 0.5 - dstX) / scaleX + srcX - sx0;
      xweights[i] = new Weighttab(xpf, 1 << WEIGHTBITS, center, 0, sw - 1, true);
    }

    // vertical weights, relative to the first source row
    final ParameterizedFilter ypf = new ParameterizedFilter(yFilter, scaleY);
    final Weighttab[] yweights = new Weighttab[dh];
    int window = 1;
    for (int j = 0; j < dh; j++) {
      final double center = (dy0 + j + 0.5 - dstY) / scaleY + srcY - sy0;
      yweights[j] = new Weighttab(ypf, 1 << WEIGHTBITS, center, 0, sh - 1, true);
      window = Math.max(window, yweights[j].weights.length);
    }

    // filtered source rows are kept in a ring, as neighbouring destination rows share them
    final Scanline srcLine = createScanline(src, dst, sw);
    final Scanline[] ring = new Scanline[window];
    final int[] ringRows = new int[window];
    for (int k = 0; k < window; k++) {
      ring[k] = createScanline(src, dst, dw);
      ringRows[k] = -1;
    }
    final Scanline accumulator = createScanline(src, dst, dw);

    for (int j = 0; j < dh; j++) {
      final Weighttab wt = yweights[j];
      accumulator.clear();
      for (int k = 0; k < wt.weights.length; k++) {
        final int row = wt.i0 + k;
        final int slot = row % window;
        if (ringRows[slot] != row) {
          srcLine.fetch(sx0, sy0 + row);
          srcLine.filter(sshift, shift, xweights, ring[slot]);
          ringRows[slot] = row;
        }
        ring[slot].accumulate(wt.weights[k], accumulator);
      }
      accumulator.shift(shift);
      accumulator.store(dx0, dy0 + j);
    }
  }
}
