package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RasterOp;
import java.awt.image.RenderedImage;

/**
 * Performs a RasterOp on a per-pixel basis where the source is exactly the same region which requested by the same.
 */
public class PointRasterOpImage extends PointFilteredImage {

	private final RasterOp op;

	public PointRasterOpImage(final RenderedImage source, final RasterOp op) {
		super(source);
		this.op = op;
	}

	/**
	 * This just fetches the source data, and applies the encapsulated op.
	 */
	@Override
	protected Raster computeRect(final Rectangle destRect) {
		// With a null destination the RasterOp creates its own destination raster, so the result
		// is moved to the position of the requested rectangle.
		final Raster result = op.filter(getFirstSource().getData(destRect), null);
		return result.createTranslatedChild(destRect.x, destRect.y);
	}
}
