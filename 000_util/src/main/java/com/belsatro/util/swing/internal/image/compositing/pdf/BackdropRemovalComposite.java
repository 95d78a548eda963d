package com.belsatro.util.swing.internal.image.compositing.pdf;

import com.belsatro.util.swing.internal.image.compositing.ArgbCompositeContext;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

/**
 * Removes the backdrop from the result of a non-isolated group (PDF 32000-1, 11.4.8): drawing the
 * backdrop's colours C0 onto the group image (colours Cn, group alpha ag) gives
 * C = Cn + (Cn - C0) * (a0 / ag - a0), a0 being the backdrop alpha. The group alpha stays.
 */
public class BackdropRemovalComposite implements Composite {
	private final Raster backdropAlpha;

	/**
	 * @param backdropAlpha the backdrop alpha a0
	 */
	public BackdropRemovalComposite(Raster backdropAlpha) {
		this.backdropAlpha = backdropAlpha;
	}

	public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
		return new ArgbCompositeContext(srcColorModel, dstColorModel) {
			@Override
			protected int blend(int src, int dst, int srcX, int srcY, int dstX, int dstY) {
				float ag = channel(dst, 24);
				if (ag <= 0)
					return dst;
				float a0 = PdfBlendModeComposite.sample(backdropAlpha, dstX, dstY);
				float[] c = new float[3];
				for (int i = 0; i < 3; i++) {
					float cn = channel(dst, 16 - 8 * i);
					c[i] = cn + (cn - channel(src, 16 - 8 * i)) * (a0 / ag - a0);
				}
				return argb(ag, c[0], c[1], c[2]);
			}
		};
	}
}
