/*
 * Gray level is the rounded midpoint of the largest and smallest channel, ignoring the middle one;
 * (10,20,40) gives 25.
 */
package com.belsatro.jadice.document.internal.render.dither.filter.gs;

import com.belsatro.jadice.document.internal.render.dither.GrayscaleBufferedImageOp;

public final class Desaturation extends GrayscaleBufferedImageOp {
	
	@Override protected int grayscale(final int r, final int g, final int b) {
		return (int)((Math.max(r, Math.max(g, b))+Math.min(r, Math.min(g, b)))/2F+.5f);
	}
}
