package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * This is a convenience class for RenderedImage operations, that perform on a pure per-pixel basis where a calculation
 * of the dependent image region of a requested rect for a source is simply mapping the same rectangle into those of its
 * source parents. This can be done quite optimal, because we want exactly those parts of the source images to perform
 * the filters computation on.
 */
public abstract class PointFilteredImage extends FilteredImage {

	/**
	 * Creates a FilteredImage that operates on the given source.
	 * @param source the single source image.
	 */
	public PointFilteredImage(final RenderedImage source) {
		super(source);
	}


	/**
	 * This produces the source image's data for the same rectangle directly,
	 * assuming that the source's raster parameters match our specs
	 * (imageLayout, dataOffsets, etc.).
	 */
	@Override
	protected Raster computeRect(final Rectangle destRect) {
		// Exactly destRect is requested from the source, with no margin. Only per-pixel operations
		// give correct results on tile edges, and the raster keeps the source's layout.
		return getFirstSource().getData(destRect);
	}
}
