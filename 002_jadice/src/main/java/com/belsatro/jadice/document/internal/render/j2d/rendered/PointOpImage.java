package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RasterOp;
import java.awt.image.RenderedImage;

/**
 * Performs a RasterOp on a per-pixel basis where the source is exactly the same region which requested by the same.
 */
public class PointOpImage extends PointFilteredImage {

	private final RasterOp op;

	public PointOpImage(final RenderedImage source, final RasterOp op) {
		super(source);
		this.op = op;
	}

	/**
	 * This just fetches the source data, and applies the encapsulated op.
	 */
	@Override
	protected Raster computeRect(final Rectangle destRect) {
		// The source data is fetched twice. The second copy only serves to create an empty
		// destination of the same layout, size and location as destRect.
		return op.filter(getFirstSource().getData(destRect), getFirstSource().getData(destRect).
		createCompatibleWritableRaster(destRect));
	}
}
