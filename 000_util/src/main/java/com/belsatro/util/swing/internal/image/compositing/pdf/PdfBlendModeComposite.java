package com.belsatro.util.swing.internal.image.compositing.pdf;

import com.belsatro.util.swing.internal.image.compositing.ArgbCompositeContext;
import com.belsatro.util.swing.internal.image.compositing.TransparencyMode;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Draws with a PDF blend mode into a transparency group (PDF 32000-1, 11.4.8): the destination
 * image holds the group's colour and, as its alpha, the group's alpha.
 */
public class PdfBlendModeComposite implements Composite {
	private final PdfBlendMode mode;
	private final TransparencyGroupCompositingState state;
	private final boolean stroking;

	/**
	 * @param state the group drawn into; <code>null</code> outside any group, where the destination
	 *          is taken as an isolated group and normal blending is plain source over
	 * @param stroking whether the constant stroking or non-stroking alpha applies
	 */
	public static Composite getInstance(PdfBlendMode mode, TransparencyGroupCompositingState state, boolean stroking) {
		if (state == null && mode == PdfBlendMode.NORMAL)
			return AlphaComposite.SrcOver;
		return new PdfBlendModeComposite(mode, state, stroking);
	}

	private PdfBlendModeComposite(PdfBlendMode mode, TransparencyGroupCompositingState state, boolean stroking) {
		this.mode = mode;
		this.state = state;
		this.stroking = stroking;
	}

	public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
		final TransparencyGroupCompositingState s = state != null ? state : new TransparencyGroupCompositingState();
		return new ArgbCompositeContext(srcColorModel, dstColorModel) {
			@Override
			protected int blend(int src, int dst, int srcX, int srcY, int dstX, int dstY) {
				// source alpha as and shape fs: the constant alpha is opacity, or shape in SHAPE mode
				float constant = stroking ? s.getConstantStrokingAlpha() : s.getConstantNonStrokingAlpha();
				float as = channel(src, 24) * constant;
				float fs = as <= 0 ? 0 : s.getTransparencyMode() == TransparencyMode.SHAPE ? constant : 1;
				if (s.getSourceShapeValuesRaster() != null)
					fs = sample(s.getSourceShapeValuesRaster(), srcX, srcY);

				// backdrop alpha a0, group alpha and accumulated alpha before this element
				float a0 = s.isIsolated() ? 0 : sample(s.getBackdropAlphaRaster(), dstX, dstY);
				float agPrev = channel(dst, 24), aPrev = a0 + agPrev - a0 * agPrev;
				float ag = s.isKnockout() ? (1 - fs) * agPrev + as : agPrev + as - agPrev * as;
				float ar = a0 + ag - a0 * ag;

				// a knockout element composes with the group's initial backdrop
				int k = dst;
				float aK = aPrev;
				if (s.isKnockout()) {
					k = s.isIsolated() ? 0 : s.getBackdrop().getRGB(dstX, dstY);
					aK = a0;
				}
				float[] c = new float[3];
				for (int i = 0; i < 3; i++) {
					int shift = 16 - 8 * i;
					float cs = channel(src, shift), cK = channel(k, shift);
					c[i] = compose(channel(dst, shift), aPrev, cK, aK, cs, fs, as, mode.blend(cK, cs), ar);
				}

				WritableRaster accumulated = s.getAccumulatedAlphaRaster();
				if (accumulated != null)
					put(accumulated, dstX, dstY, ar);
				WritableRaster shape = s.getGroupShapeValuesRaster();
				if (shape != null) {
					float fg = sample(shape, dstX, dstY);
					put(shape, dstX, dstY, fg + fs - fg * fs);
				}
				return argb(ag, c[0], c[1], c[2]);
			}
		};
	}

	static float sample(Raster r, int x, int y) {
		return r.getSample(r.getMinX() + x, r.getMinY() + y, 0) / 255f;
	}

	private static void put(WritableRaster r, int x, int y, float v) {
		r.setSample(r.getMinX() + x, r.getMinY() + y, 0, Math.round(v * 255));
	}
}
