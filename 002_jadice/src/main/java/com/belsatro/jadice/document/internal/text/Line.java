package com.belsatro.jadice.document.internal.text;

import com.belsatro.util.base.collections.FrozenList;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A {@link TextContent} class containing several {@link Word}s
 */
public class Line extends AbstractTextContent<Word> {

	private final List<Word> words;

	private final int length;

	/**
	 * Constructs a new {@link Line} object
	 * 
	 * @param words
	 *            a list of contained words
	 */
	public Line(List<Word> words) {
		// getX and getY read the first word, so an empty line is rejected.
		if (words.isEmpty()) {
			throw new IllegalArgumentException("A line must have at least one word");
		}

		// The frozen copy keeps the precomputed length consistent with the words.
		this.words = new FrozenList<Word>(words);

		// Sum of word lengths, e.g. words of length 3 and 5 give 8.
		int l = 0;
		for (Word w : words)
			l += w.length();

		this.length = l;

		// Bounds are computed once here from the words.
		updateBounds();
	}

	/**
	 * Returns the overall length of the line, i.e. the sum of the lengths of the contained {@link Word}s
	 */
	@Override
	public int length() {
		return this.length;
	}

	@Override
	public Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * @see com.belsatro.jadice.document.internal.text.AbstractTextContent#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100).append("Line [x=" + bounds.x + ", y=" + bounds.y + ", w=" + bounds.width + ", h=" + bounds.height + ": ");

		for (Word w : words) {
			sb.append(w.toString()).append(" ");
			// Stops adding words once the text passes 50 characters; the output always ends with
			// "...]".
			if (sb.length() > 50)
				break;
		}

		return sb.append("...]").toString();
	}

	/**
	 * @see com.belsatro.jadice.document.internal.text.AbstractTextContent#getX()
	 */
	@Override
	public float getX() {
		return getChildren().get(0).getX();
	}

	/**
	 * @see com.belsatro.jadice.document.internal.text.AbstractTextContent#getY()
	 */
	@Override
	public float getY() {
		return getChildren().get(0).getY();
	}

	/**
	 * @see com.belsatro.jadice.document.internal.text.TextContent#getChildren()
	 */
	@Override
	public List<Word> getChildren() {
		return words;
	}

	/**
	 * @see com.belsatro.jadice.document.internal.text.AbstractTextContent#getChildLayout()
	 */
	@Override
	ChildLayout getChildLayout() {
		return ChildLayout.Horizontal;
	}

}
