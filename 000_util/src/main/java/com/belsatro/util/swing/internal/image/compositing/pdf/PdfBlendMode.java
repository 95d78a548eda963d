package com.belsatro.util.swing.internal.image.compositing.pdf;

import com.belsatro.util.swing.internal.image.compositing.BlendMode;

/**
 * The blend modes of PDF 32000-1, 11.3.5, drawn with {@link PdfBlendModeComposite}.
 */
public enum PdfBlendMode implements BlendMode {
	/**
	 * The source colour replaces the backdrop: B(cb, cs) = cs.
	 */
	NORMAL {
		@Override
		float blend(float cb, float cs) {
			return cs;
		}
	};

	/**
	 * The blend function B of one colour channel of backdrop and source.
	 */
	abstract float blend(float cb, float cs);
}
