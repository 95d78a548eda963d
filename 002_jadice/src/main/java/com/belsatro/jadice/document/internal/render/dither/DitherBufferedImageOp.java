package com.belsatro.jadice.document.internal.render.dither;

import com.belsatro.jadice.document.internal.render.dither.filter.gs.ITU_R_BT601;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Turns an image into black and white by error diffusion. The gray levels are taken with the
 * ITU-R BT.601 weights; subclasses spread the quantization error.
 */
public abstract class DitherBufferedImageOp extends GrayscaleBufferedImageOp {

	private final GrayscaleBufferedImageOp gray = new ITU_R_BT601();

	/**
	 * Quantizes the gray levels (0..255) in <code>outPixels</code> in place to <code>k0</code>
	 * (dark) and <code>k1</code> (light).
	 * 
	 * @param inPixels the source pixels as ARGB
	 * @param width the row length
	 * @param size the number of rows
	 */
	protected abstract void dither(int[] inPixels, int[] outPixels, int width, int size, int k0, int k1);

	@Override
	protected int grayscale(final int r, final int g, final int b) {
		return gray.grayscale(r, g, b);
	}

	@Override
	protected void convert(final int[] pixels, final int[] out, final int width, final int height) {
		dither(pixels, out, width, height, 0xff000000, 0xffffffff);
	}

	/**
	 * Without a color model the result is a 1 bit image.
	 */
	@Override
	public BufferedImage createCompatibleDestImage(final BufferedImage src, final ColorModel destCM) {
		if (null != destCM) {
			return super.createCompatibleDestImage(src, destCM);
		}
		return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
	}
}
