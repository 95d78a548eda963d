/*
 * Each constant wraps the Composite it is drawn with: the first two reuse AWT's AlphaComposite
 * rules, while the third builds a fresh ArgbCompositeContext on each createContext call, whose
 * blend turns one packed source and destination pixel into the result pixel.
 */
package com.belsatro.util.swing.internal.image.compositing.simple;

import com.belsatro.util.swing.internal.image.compositing.ArgbCompositeContext;
import com.belsatro.util.swing.internal.image.compositing.BlendMode;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

/**
 * Blend modes drawn with a plain composite, outside any transparency group.
 */
public enum SimpleBlendMode implements BlendMode {
	SrcOver(AlphaComposite.SrcOver),
	XOR(AlphaComposite.Xor),
	/**
	 * Source over, the colours multiplied where source and destination overlap: a highlighter.
	 */
	SimpleMultiply(new Composite() {
		public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
			return new ArgbCompositeContext(srcColorModel, dstColorModel) {
				@Override
				protected int blend(int src, int dst, int srcX, int srcY, int dstX, int dstY) {
					// Result alpha is the union of both alphas, e.g. as 0.5 and ab 0.5 give 0.5 +
					// 0.5 - 0.25 = 0.75.
					float as = channel(src, 24), ab = channel(dst, 24), ar = as + ab - as * ab;
					float[] c = new float[3];
					for (int i = 0; i < 3; i++) {
						// Shifts 16, 8 and 0 for i = 0, 1, 2 read the three colour channels in the
						// order argb later takes them.
						float cs = channel(src, 16 - 8 * i), cb = channel(dst, 16 - 8 * i);
						// The product cs * cb is passed as the blended colour of the overlap.
						c[i] = compose(cb, ab, cb, ab, cs, 1, as, cs * cb, ar);
					}
					return argb(ar, c[0], c[1], c[2]);
				}
			};
		}
	});

	private final Composite composite;

	private SimpleBlendMode(Composite composite) {
		this.composite = composite;
	}

	public Composite getComposite() {
		return composite;
	}
}
