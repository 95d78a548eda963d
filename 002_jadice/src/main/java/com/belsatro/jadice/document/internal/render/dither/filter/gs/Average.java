/*
 * Gray level as the rounded mean of the three channels; (10,20,40) gives 23.33, rounded to 23.
 */
package com.belsatro.jadice.document.internal.render.dither.filter.gs;

import com.belsatro.jadice.document.internal.render.dither.GrayscaleBufferedImageOp;

public final class Average extends GrayscaleBufferedImageOp {
	
	@Override protected int grayscale(final int r, final int g, final int b) {
		return (int)(((float)r+g+b)/3f+.5);
	}
}
