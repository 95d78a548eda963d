/*
 * Reduces gray values to two output levels by error diffusion, in place on outPixels. Pixels are
 * visited row by row, left to right. Each pixel is set to k1 or k0 by a threshold, and its
 * remaining error is added, in fractions of 42, to twelve later neighbours in its own row and the
 * next two rows.
 */
package com.belsatro.jadice.document.internal.render.dither.filter;

import com.belsatro.jadice.document.internal.render.dither.DitherBufferedImageOp;

public final class Stucki extends DitherBufferedImageOp {

  /**
   * Kernel weights. The twelve shares used below sum to 42/42, so interior pixels pass on their
   * whole error apart from rounding, while shares that fall past an edge are dropped.
   */
  public static float  DIV_1_42 = 1f/42f;
  public static float  DIV_2_42 = 2f/42f;
  public static float  DIV_4_42 = 4f/42f;
  public static float  DIV_8_42 = 8f/42f;
  
  @Override protected void dither(final int[] inPixels, final int[] outPixels, final int width, final int size, final int k0, final int k1) {
	    
		for(int y=0, yw=0, i; y<size; ++y, yw+=width) {
			for(int x=0; x<width; ++x) {
				i = outPixels[yw+x];
				
				final int c;
				// Values above 127 become k1 with error i-255. For example, 200 gives -55, and its
				// right neighbour gets (int)(-10.48+0.5) = -9.
				if (i > 127) {
					c = i - 255;
					outPixels[yw+x] = k1;
				} else {
					c = i;
					outPixels[yw+x] = k0;
				}
				// Row #1
				if(x+1<width) {
					outPixels[yw+x+1]+=(int)(c*DIV_8_42+0.5f);
				}
				
				if(x+2<width) {
					outPixels[yw+x+2]+=(int)(c*DIV_4_42+0.5f);
				}

				// Row #2
				
				if(x-2>=0 && y+1<size) {
					outPixels[yw+width+x-2]+=(int)(c*DIV_2_42+0.5f);
				}
				
				if(x-1>=0 && y+1<size) {
					outPixels[yw+width+x-1]+=(int)(c*DIV_4_42+0.5f);
				}
				
				if(y+1<size) {
					outPixels[yw+width+x]+=(int)(c*DIV_8_42+0.5f);
				}
				
				if(x+1<width && y+1<size) {
					outPixels[yw+width+x+1]+=(int)(c*DIV_4_42+0.5f);
				}
				
				if(x+2<width && y+1<size) {
					outPixels[yw+width+x+2]+=(int)(c*DIV_2_42+0.5f);
				}

				// Row #3
				
				if(x-2>=0 && y+2<size) {
					outPixels[yw+width*2+x-2]+=(int)(c*DIV_1_42+0.5f);
				}
				
				if(x-1>=0 && y+2<size) {
					outPixels[yw+width*2+x-1]+=(int)(c*DIV_2_42+0.5f);
				}
				
				if(y+2<size) {
					outPixels[yw+width*2+x]+=(int)(c*DIV_4_42+0.5f);
				}
				
				if(x+1<width && y+2<size) {
					outPixels[yw+width*2+x+1]+=(int)(c*DIV_2_42+0.5f);
				}
				
				if(x+2<width && y+2<size) {
					outPixels[yw+width*2+x+2]+=(int)(c*DIV_1_42+0.5f);
				}
			}
		}
	}
}
