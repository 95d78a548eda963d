package com.belsatro.jadice.document.internal.render.dither;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

/**
 * Turns an image into grays. Subclasses give the gray level of a color; the alpha of each pixel is
 * kept.
 */
public abstract class GrayscaleBufferedImageOp implements BufferedImageOp {

	/**
	 * Returns the gray level (0..255) for the given color components (0..255 each).
	 */
	protected abstract int grayscale(int r, int g, int b);

	/**
	 * Turns the gray levels in <code>out</code> into ARGB pixels in place. <code>pixels</code>
	 * holds the source pixels as ARGB.
	 */
	protected void convert(final int[] pixels, final int[] out, final int width, final int height) {
		for (int i = 0; i < out.length; i++) {
			out[i] = pixels[i] & 0xff000000 | out[i] * 0x010101;
		}
	}

	@Override
	public BufferedImage filter(final BufferedImage src, BufferedImage dst) {
		final int w = src.getWidth();
		final int h = src.getHeight();
		final int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
		final int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			final int p = pixels[i];
			out[i] = grayscale(p >> 16 & 0xff, p >> 8 & 0xff, p & 0xff);
		}
		convert(pixels, out, w, h);

		if (null == dst) {
			dst = createCompatibleDestImage(src, null);
		}
		dst.setRGB(0, 0, w, h, out, 0, w);
		return dst;
	}

	/**
	 * Without a color model the result is 8 bit gray, or ARGB if the source has alpha.
	 */
	@Override
	public BufferedImage createCompatibleDestImage(final BufferedImage src, final ColorModel destCM) {
		if (null != destCM) {
			return new BufferedImage(destCM, destCM.createCompatibleWritableRaster(src.getWidth(), src.getHeight()),
					destCM.isAlphaPremultiplied(), null);
		}
		return new BufferedImage(src.getWidth(), src.getHeight(),
				src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_BYTE_GRAY);
	}

	@Override
	public Rectangle2D getBounds2D(final BufferedImage src) {
		return src.getRaster().getBounds();
	}

	@Override
	public Point2D getPoint2D(final Point2D srcPt, Point2D dstPt) {
		if (null == dstPt) {
			dstPt = new Point2D.Double();
		}
		dstPt.setLocation(srcPt);
		return dstPt;
	}

	@Override
	public RenderingHints getRenderingHints() {
		return null;
	}
}
