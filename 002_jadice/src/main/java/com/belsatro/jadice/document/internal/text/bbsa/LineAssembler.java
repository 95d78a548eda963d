package com.belsatro.jadice.document.internal.text.bbsa;

import com.belsatro.jadice.document.internal.text.Glyph;
import com.belsatro.jadice.document.internal.text.Line;
import com.belsatro.jadice.document.internal.text.Word;
import com.belsatro.util.swing.Rectangles;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * This <i>assembler</i> bundles {@link Glyph}s together into
 * {@link com.belsatro.jadice.document.internal.text.Word}s and those into complete
 * {@link com.belsatro.jadice.document.internal.text.Line}s.
 * </p>
 *
 */
class LineAssembler {

	/**
	 * <p>
	 * Generates a default height/size to consider when breaking {@link Word}s between {@link Glyph}s
	 * </p>
	 */
	private final float spaceFactor = 0.3f;

	/**
	 * This threshold (percentage) determine when an intersecting but otherwise duplicated {@link Glyph} should be
	 * discarded.
	 */
	private static final double DUPE_DETECTION_THRESHOLD = 0.9d;

	/**
	 * List of Glyphs fed through
	 * {@link #addGlyph(Glyph)}
	 */
	private final List<Glyph> glyphs = new ArrayList<>(100);

	/**
	 * <p>
	 * Adds a {@link Glyph} to the pool of glyphs to assemble to {@link Word}s.
	 * </p>
	 * 
	 * <p>
	 * Note that glyphs fetched here must already follow the transformation associated to the containing block (to
	 * ensure a in-line "sorting by bound's X-location")
	 * </p>
	 * 
	 * @param glyph
	 *          Glyph to add.
	 */
	public void addGlyph(Glyph glyph) {
		glyphs.add(glyph);
	}

	/**
	 * <p>
	 * Checks whether a given array of {@code characters} contains whitespace or not. This method checks the first 
	 * {@code char} of the {@code char[]} against a few non-breaking spaces and {@link Character#isWhitespace(char)}.
	 * </p>
	 *
	 * @param characters The {@code char[]} to check
	 * @return {@code true} if the given {@code char[]} is {@code null} or starts with a whitespace, {@code false}
	 *         otherwise
	 */
	private boolean isWhitespace(char[] characters) {
		// A null character array counts as whitespace, so a glyph without characters ends the
		// current word and is never added to it.
		if (characters == null) {
			return true;
		}

		if (characters.length == 0) {
			// should actually not happen
			return false;
		}

		// Only the first char decides. These three no-break spaces are listed explicitly because
		// Character.isWhitespace returns false for them.
		switch (characters[0]) {
		case '\u00A0':
		case '\u2007':
		case '\u202F':
			return true;
		default:
			return Character.isWhitespace(characters[0]);
		}
	}

	/**
	 * <p>
	 * Sorts the glyphs collected via {@link #addGlyph(Glyph)} in-line by their
	 * {@link com.belsatro.jadice.document.internal.text.Glyph#getX()} and assembles them together into {@link Word}s.
	 * </p>
	 * 
	 * @return A list of assembled {@link Word}s
	 */
	protected List<Word> layout() {
		final List<Word> result = new ArrayList<>();

		// Sorts the pool in place by left edge only. Collections.sort is stable, so glyphs with
		// equal X keep the order they were added in.
		Collections.sort(glyphs, new Comparator<Glyph>() {

			@Override
			public int compare(Glyph left, Glyph right) {
				return Float.compare(left.getX(), right.getX());
			}
		});

		List<Glyph> word = new ArrayList<>();
		Glyph lastGlyph = null;
		for (final Glyph glyph : glyphs) {
			// determine if we actually got a whitespace to start a new word
			if (isWhitespace(glyph.getCharacters())) {
				if (!word.isEmpty()) {
					result.add(Word.create(word));
					word.clear();
				}
				// The whitespace glyph is not added to any word, but it becomes the reference for
				// the next gap measurement.
				lastGlyph = glyph;
				continue;
			}

			if (lastGlyph != null) {
				// calculate the position delta between the current and the previous character
				final float distance = Math.max(0.0f, (glyph.getX() - (lastGlyph.getX() + lastGlyph.getWidth())));
				
				// Here's the simple rule: If the distance between the current and the last character is bigger 
				// than the spaceFactor, let's treat this as a space
				
				// determine max width multiplied by spaceFactor to say whether we have some space inbetween
				final float width = spaceFactor * Math.max(lastGlyph.getWidth(), glyph.getWidth());
				// A gap wider than this threshold splits the word, wherever the previous glyph lies.
				if (!word.isEmpty() && distance > width) {
					result.add(Word.create(word));
					word.clear();
				}
				
				// if characters are the same, but their shapes intersect pretty much, regard this glyph as a duplicate
				if (glyph.charactersEqual(lastGlyph)) {
					final Rectangle2D a = lastGlyph.getBounds();
					final Rectangle2D b = glyph.getBounds();

					if (a.intersects(b)) {
						final double size = Math.max(Rectangles.area(a), Rectangles.area(b));
						final double common = Rectangles.area(a.createIntersection(b));

						// Dividing by the larger area keeps overlap within 0..1. Example: areas
						// 100 and 95 with a common area of 92 give 0.92, so the glyph is dropped.
						final double overlap = common / size;

						// if the overlap is above the DUPE_DETECTION_THRESHOLD threshold, then this glyph is treated as a duplicate
						if (overlap > DUPE_DETECTION_THRESHOLD) {
							// lastGlyph stays on the kept glyph, so the next gap is measured from
							// it.
							continue;
						}
					}
				}
			}

			// else: push the character
			word.add(glyph);
			lastGlyph = glyph;
		}

		// Flushes the trailing word, since no whitespace follows the last glyph.
		if (!word.isEmpty()) {
			result.add(Word.create(word));
		}

		return result;
	}

	/**
	 * <p>
	 * Creates a {@link Line} by using the current ordered characters for this assembler.
	 * </p>
	 * 
	 * @return A {@link Line} or {@code null} if no characters are in the pool
	 */
	public Line buildLine() {
		final List<Word> layout = layout();
		// No line is produced when the pool is empty or holds only whitespace glyphs.
		return layout.isEmpty() ? null : new Line(layout);
	}
}
