/*
 * Gray level is the largest of the three channels; (10,20,40) gives 40, keeping each pixel's
 * brightest channel.
 */
package com.belsatro.jadice.document.internal.render.dither.filter.gs;

import com.belsatro.jadice.document.internal.render.dither.GrayscaleBufferedImageOp;

public final class DecomposeMaximum extends GrayscaleBufferedImageOp {
	
	@Override protected int grayscale(final int r, final int g, final int b) {
		return Math.max(r, Math.max(g, b));
	}
}
