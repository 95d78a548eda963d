package com.belsatro.util.swing.internal.image.compositing;

import java.awt.CompositeContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Composes pixel by pixel in non-premultiplied ARGB, whatever the colour models of source and
 * destination; subclasses blend one pixel.
 */
public abstract class ArgbCompositeContext implements CompositeContext {
	private final ColorModel srcModel;
	private final ColorModel dstModel;

	protected ArgbCompositeContext(ColorModel srcModel, ColorModel dstModel) {
		this.srcModel = srcModel;
		this.dstModel = dstModel;
	}

	/**
	 * Blends one pixel. The positions are those in the source and destination images (rasters
	 * handed to {@link #compose(Raster, Raster, WritableRaster)} are children of those).
	 * 
	 * @return the resulting destination pixel
	 */
	protected abstract int blend(int src, int dst, int srcX, int srcY, int dstX, int dstY);

	public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
		int w = Math.min(src.getWidth(), dstIn.getWidth());
		int h = Math.min(src.getHeight(), dstIn.getHeight());
		Object s = null, d = null;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int sx = src.getMinX() + x, sy = src.getMinY() + y;
				int dx = dstIn.getMinX() + x, dy = dstIn.getMinY() + y;
				s = src.getDataElements(sx, sy, s);
				d = dstIn.getDataElements(dx, dy, d);
				int argb = blend(srcModel.getRGB(s), dstModel.getRGB(d), sx - src.getSampleModelTranslateX(),
						sy - src.getSampleModelTranslateY(), dx - dstIn.getSampleModelTranslateX(),
						dy - dstIn.getSampleModelTranslateY());
				dstOut.setDataElements(dstOut.getMinX() + x, dstOut.getMinY() + y, dstModel.getDataElements(argb, d));
			}
	}

	public void dispose() {
	}

	/**
	 * One colour channel composed after PDF 32000-1, 11.3 and 11.4.8: the previous result
	 * {@code cPrev} with alpha {@code aPrev}, the backdrop {@code cK} with alpha {@code aK} that
	 * the source knocks out ({@code cPrev}, {@code aPrev} again where nothing is knocked out),
	 * the source {@code cs} with shape {@code fs} and alpha {@code as}, the blend result
	 * {@code b} of backdrop and source, and the resulting alpha {@code ar}.
	 */
	protected static float compose(float cPrev, float aPrev, float cK, float aK, float cs, float fs, float as,
			float b, float ar) {
		if (ar <= 0)
			return cPrev;
		return ((1 - fs) * aPrev * cPrev + (fs - as) * aK * cK + as * ((1 - aK) * cs + aK * b)) / ar;
	}

	/**
	 * Channel {@code shift} (24 alpha, 16 red, 8 green, 0 blue) of the pixel, from 0 to 1.
	 */
	protected static float channel(int argb, int shift) {
		return ((argb >>> shift) & 0xFF) / 255f;
	}

	/**
	 * The pixel of the given alpha and colour channels (0 to 1, clamped).
	 */
	protected static int argb(float a, float r, float g, float b) {
		return toByte(a) << 24 | toByte(r) << 16 | toByte(g) << 8 | toByte(b);
	}

	private static int toByte(float v) {
		return Math.round(Math.max(0, Math.min(1, v)) * 255);
	}
}
