/*
 * Gray level as a rounded weighted sum, with green weighted most; (10,20,40) gives 19.29, rounded
 * to 19.
 */
package com.belsatro.jadice.document.internal.render.dither.filter.gs;

import com.belsatro.jadice.document.internal.render.dither.GrayscaleBufferedImageOp;

public final class ITU_R_BT601 extends GrayscaleBufferedImageOp {
	
	@Override protected int grayscale(final int r, final int g, final int b) {
		return (int)(0.299f*r+0.587f*g+0.114f*b+.5f);
	}
}
