/*
 * A glyph collector that reports whether it holds content and turns the collected glyphs into
 * blocks.
 */
package com.belsatro.jadice.document.internal.text;

import java.util.List;

public interface LayoutAssembler extends GlyphCollector {
	
	public boolean hasContent();
	
	public List<Block> assembleBlocks();
	
}
