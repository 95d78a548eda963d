/*
 * Shifts its source by dx, dy pixels. The image keeps the source size and moves its origin by
 * minus the offset, and each request is mapped into source coordinates with its result moved back.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

public class TranslatedImage extends FilteredImage {
	private final int dx;
	private final int dy;

	public TranslatedImage(RenderedImage rh, float dx, float dy) {
		super(rh);
		// This constructor takes fractions of the source size; for example, dx 0.25 on a source
		// 200 pixels wide gives a shift of 50 pixels.
		this.dx = Math.round(dx * rh.getWidth());
		this.dy = Math.round(dy * rh.getHeight());
		setSize(rh.getWidth(), rh.getHeight());
		setOrigin(rh.getMinX() - this.dx, rh.getMinY() - this.dy);
	}

	public TranslatedImage(RenderedImage rh, int dx, int dy) {
		super(rh);
		this.dx = dx;
		this.dy = dy;
		setSize(rh.getWidth(), rh.getHeight());
		setOrigin(rh.getMinX() - this.dx, rh.getMinY() - this.dy);
	}

	@Override
	protected Raster computeRect(Rectangle bounds) {
		Rectangle shiftedRect = new Rectangle(bounds);
		// A region of this image corresponds to the same region shifted by +dx, +dy in the source.
		shiftedRect.translate(dx, dy);
		Raster data = getFirstSource().getData(shiftedRect);
		if (data instanceof WritableRaster) {
			return ((WritableRaster) data).createWritableTranslatedChild(
					data.getMinX() - dx, data.getMinY() - dy);
		} else {
			return data.createTranslatedChild(data.getMinX() - dx,
					data.getMinY() - dy);
		}
	}
}
