package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ByteMultiPixelPackedRenderedImage;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.RenderedImage;

/**
 * A single band gray image with packed pixel data values.
 */
public class SingleBandRable extends StreamFactoryRable {

	/**
	 * Counted in pixels/samples per scanline, not in bytes.
	 */
	private final int scanlineStride;
	private final int bitsPerPixel;

	/**
	 * Full constructor.
	 * 
	 * @param imageDimension
	 *          the resulting image's size.
	 * @param bpp
	 *          number of bits per pixel.
	 * @param scanlineStride
	 *          how many pixels/samples make up the length of one scanline in the
	 *          input data.
	 * @param input
	 *          the data input.
	 */
	public SingleBandRable(Dimension imageDimension, int bpp, int scanlineStride, SeekableInputStream input) {
		super(imageDimension, input);

		this.scanlineStride = scanlineStride;
		this.bitsPerPixel = bpp;
	}

	/**
	 * Constructor without stride (stride equals the image width).
	 */
	public SingleBandRable(Dimension imageDimension, int bpp, SeekableInputStream input) {
		// Rows are assumed to be packed with no padding, so the stride is the image width.
		super(imageDimension, input);

		this.scanlineStride = imageDimension.width;
		this.bitsPerPixel = bpp;
	}

	@Override
	public Rable createSnapshot() {
		// The snapshot reads from the same input stream instance as this rable.
		return new SingleBandRable(this.size, this.bitsPerPixel, this.scanlineStride, this.input);
	}

	@Override
	public RenderedImage createRendering(RenderingHints hints) {
		// Samples are always taken as gray; bitsPerPixel is passed through without being checked
		// here.
		return new ByteMultiPixelPackedRenderedImage(this.input, this.size, this.scanlineStride,
		    this.bitsPerPixel, ColorSpace.getInstance(ColorSpace.CS_GRAY));
	}
}
