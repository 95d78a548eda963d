package com.belsatro.jadice.document.internal.render.j2d.op;

import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * One row of pixels worked on by {@link Resize}: fetched from the source, filtered horizontally into
 * a row of destination width, accumulated vertically and stored into the destination. Samples are
 * kept as ints, normally 8 bit.
 */
public abstract class Scanline {
  /** The number of pixels. */
  protected final int length;

  protected Scanline(int length) {
    this.length = length;
  }

  /**
   * Reads this row from the source row <code>y</code>, starting at <code>x</code>.
   */
  protected abstract void fetch(int x, int y);

  /**
   * Filters this row into <code>other</code>: each output pixel is the weighted sum of this row's
   * samples (shifted right by <code>sshift</code> first), shifted right by <code>dshift</code>
   * with rounding. One shift per channel.
   */
  protected abstract void filter(int[] sshift, int[] dshift, Weighttab[] weights, Scanline other);

  /**
   * Adds this row, multiplied by <code>weight</code>, to <code>other</code>.
   */
  protected abstract void accumulate(int weight, Scanline other);

  /**
   * Shifts the samples right with rounding, one shift per channel, and clamps them to 0..255.
   */
  protected abstract void shift(int[] shift);

  protected abstract void clear();

  /**
   * Writes this row into the destination row <code>y</code>, starting at <code>x</code>.
   */
  protected abstract void store(int x, int y);

  /**
   * Changes the samples of one band of a fetched row before they are filtered.
   */
  public interface ScanlineFilter {
    /**
     * @param data the samples, an int[]
     */
    void filter(int x, int y, int band, Object data, int length);
  }

  /**
   * A row of interleaved int samples, <code>channels</code> per pixel.
   */
  private abstract static class IntScanline extends Scanline {
    protected final int channels;
    protected final int[] data;

    IntScanline(int length, int channels) {
      super(length);
      this.channels = channels;
      this.data = new int[length * channels];
    }

    @Override
    protected void filter(int[] sshift, int[] dshift, Weighttab[] weights, Scanline other) {
      final int[] odata = ((IntScanline) other).data;
      for (int c = 0; c < channels; c++) {
        final int ss = sshift[c];
        final int ds = dshift[c];
        for (int x = 0; x < other.length; x++) {
          final Weighttab wt = weights[x];
          int count = 1 << (ds - 1);
          for (int k = 0, spos = wt.i0; k < wt.weights.length && spos < length; k++, spos++) {
            count += wt.weights[k] * (data[spos * channels + c] >> ss);
          }
          odata[x * channels + c] = count >> ds;
        }
      }
    }

    @Override
    protected void accumulate(int weight, Scanline other) {
      final int[] odata = ((IntScanline) other).data;
      for (int i = 0; i < data.length; i++) {
        odata[i] += weight * data[i];
      }
    }

    @Override
    protected void shift(int[] shift) {
      for (int i = 0; i < data.length; i++) {
        final int s = shift[i % channels];
        final int v = (data[i] + (1 << (s - 1))) >> s;
        data[i] = v < 0 ? 0 : (v > 255 ? 255 : v);
      }
    }

    @Override
    protected void clear() {
      Arrays.fill(data, 0);
    }
  }

  /**
   * Rows of 3 byte samples per pixel (pixel interleaved).
   */
  public static class ByteBGRScanline extends IntScanline {
    private final Raster src;
    private final WritableRaster dst;
    private final byte[] buf;

    public ByteBGRScanline(Raster src, WritableRaster dst, int length) {
      super(length, 3);
      this.src = src;
      this.dst = dst;
      this.buf = new byte[length * 3];
    }

    @Override
    protected void fetch(int x, int y) {
      src.getDataElements(x, y, length, 1, buf);
      for (int i = 0; i < buf.length; i++) {
        data[i] = buf[i] & 0xff;
      }
    }

    @Override
    protected void store(int x, int y) {
      for (int i = 0; i < buf.length; i++) {
        buf[i] = (byte) data[i];
      }
      dst.setDataElements(x, y, length, 1, buf);
    }
  }

  /**
   * Rows of pixels packed into ints, such as (A)RGB; the components are scaled to 8 bit.
   */
  public static class IntegerSinglePixelPackedScanline extends IntScanline {
    private final Raster src;
    private final WritableRaster dst;
    private final int[] buf;
    private final int[] masks;
    private final int[] offsets;
    private final int[] max;

    public IntegerSinglePixelPackedScanline(Raster src, WritableRaster dst, int length) {
      super(length, src.getNumBands());
      this.src = src;
      this.dst = dst;
      this.buf = new int[length];
      final SinglePixelPackedSampleModel sm = (SinglePixelPackedSampleModel) src.getSampleModel();
      this.masks = sm.getBitMasks();
      this.offsets = sm.getBitOffsets();
      this.max = new int[channels];
      for (int c = 0; c < channels; c++) {
        max[c] = (1 << sm.getSampleSize(c)) - 1;
      }
    }

    @Override
    protected void fetch(int x, int y) {
      src.getDataElements(x, y, length, 1, buf);
      for (int i = 0, d = 0; i < length; i++) {
        for (int c = 0; c < channels; c++) {
          data[d++] = ((buf[i] & masks[c]) >>> offsets[c]) * 255 / max[c];
        }
      }
    }

    @Override
    protected void store(int x, int y) {
      for (int i = 0, d = 0; i < length; i++) {
        int p = 0;
        for (int c = 0; c < channels; c++) {
          p |= ((data[d++] * max[c] + 127) / 255 << offsets[c]) & masks[c];
        }
        buf[i] = p;
      }
      dst.setDataElements(x, y, length, 1, buf);
    }
  }

  /**
   * Reads 1 bit packed pixels as 0 and 255 and writes one byte sample per pixel.
   */
  public static class ByteBiLevelPackedScanline extends IntScanline {
    private final Raster src;
    private final WritableRaster dst;
    private final byte[] buf;

    public ByteBiLevelPackedScanline(Raster src, WritableRaster dst, int length) {
      super(length, 1);
      this.src = src;
      this.dst = dst;
      this.buf = new byte[length];
    }

    @Override
    protected void fetch(int x, int y) {
      src.getDataElements(x, y, length, 1, buf);
      for (int i = 0; i < length; i++) {
        data[i] = buf[i] != 0 ? 255 : 0;
      }
    }

    @Override
    protected void store(int x, int y) {
      for (int i = 0; i < length; i++) {
        buf[i] = (byte) data[i];
      }
      dst.setDataElements(x, y, length, 1, buf);
    }
  }

  /**
   * Works on any raster through its sample accessors. Samples wider than 8 bit are reduced by the
   * filter's source shift and widened again when stored.
   */
  public static class GenericRasterScanline extends IntScanline {
    private final Raster src;
    private final WritableRaster dst;
    private final int[] samples;
    private final int[] bitsPerChannel;
    private final ScanlineFilter inputFilter;

    public GenericRasterScanline(Raster src, WritableRaster dst, int length, int[] bitsPerChannel,
        ScanlineFilter inputFilter) {
      super(length, src.getNumBands());
      this.src = src;
      this.dst = dst;
      this.samples = new int[length];
      this.bitsPerChannel = bitsPerChannel;
      this.inputFilter = inputFilter;
    }

    @Override
    protected void fetch(int x, int y) {
      for (int b = 0; b < channels; b++) {
        src.getSamples(x, y, length, 1, b, samples);
        if (null != inputFilter) {
          inputFilter.filter(x, y, b, samples, length);
        }
        for (int i = 0; i < length; i++) {
          data[i * channels + b] = samples[i];
        }
      }
    }

    @Override
    protected void store(int x, int y) {
      for (int b = 0; b < channels; b++) {
        final int s = Math.max(0, bitsPerChannel[b] - 8);
        for (int i = 0; i < length; i++) {
          samples[i] = data[i * channels + b] << s;
        }
        dst.setSamples(x, y, length, 1, b, samples);
      }
    }
  }
}
