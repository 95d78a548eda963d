/*
 * Gray level as a rounded weighted sum, with green weighted even more; (10,20,40) gives 19.32,
 * rounded to 19.
 */
package com.belsatro.jadice.document.internal.render.dither.filter.gs;

import com.belsatro.jadice.document.internal.render.dither.GrayscaleBufferedImageOp;

public final class ITU_R_BT709 extends GrayscaleBufferedImageOp {
	
	@Override protected int grayscale(final int r, final int g, final int b) {
		return (int)(0.2126f*r+0.7152f*g+0.0722f*b+.5f);
	}
}
