/*
 * Gray level is the smallest of the three channels; (10,20,40) gives 10, keeping each pixel's
 * darkest channel.
 */
package com.belsatro.jadice.document.internal.render.dither.filter.gs;

import com.belsatro.jadice.document.internal.render.dither.GrayscaleBufferedImageOp;

public final class DecomposeMinimum extends GrayscaleBufferedImageOp {
	
	@Override protected int grayscale(final int r, final int g, final int b) {
		return Math.min(r, Math.min(g, b));
	}
}
