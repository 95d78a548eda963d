/*
 * Receives lists of glyphs together with an affine transform passed alongside them.
 */
package com.belsatro.jadice.document.internal.text;

import java.awt.geom.AffineTransform;
import java.util.List;

public interface GlyphCollector {

	public void consumeGlyphs(List<Glyph> glyphs, AffineTransform transform);
	
}
