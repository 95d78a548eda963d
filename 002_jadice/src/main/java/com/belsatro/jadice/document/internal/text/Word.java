/*
 * Abstract word built from glyphs. Its factory returns SimpleWord only when every glyph is exactly
 * a Glyph sharing the first glyph's baseline and height, otherwise ComplexWord.
 */
package com.belsatro.jadice.document.internal.text;

import java.util.List;

/**
 * Aggregates one or more {@link Glyph}s to a word.
 */
public abstract class Word extends LinkableTextContent<Glyph> {

	protected int length;

	static public Word create(List<Glyph> content) {
		if (content.isEmpty()) {
			throw new IllegalArgumentException("A word must have at least one glyph");
		}

		boolean allSimpleGlyphs = true;
		final float baseline = content.get(0).getBaseline();
		final float height = content.get(0).getHeight();
		for (Glyph g : content) {
			// Exact class equality, not instanceof, so any Glyph subclass forces ComplexWord, and
			// the exact float comparison does the same for any difference.
			if (!g.getClass().equals(Glyph.class)
					|| g.getBaseline() != baseline
					|| g.getHeight() != height) {
				allSimpleGlyphs = false;
				break;
			}
		}
		
		Word word = (allSimpleGlyphs) ? new SimpleWord(content) 
				: new ComplexWord(content);
		
		return word;
	}
 
	@Override
	public int length() {
		return length;
	}
		
}
