package com.belsatro.jadice.document.internal.text;

import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Objects;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Arrays;

/**
 * A low level character or character sequence.
 * <p>
 * This class represents a character or character sequence, like a mark or accentuation or a ligature (e.g. 'ffi').
 */
public class Glyph extends AbstractTextContent<Glyph> {

	/**
	 * Stored as given and returned by getCharacters without copying, so changes to the array
	 * change this glyph.
	 */
	private final char[] characters;

	private float baseline;

	/**
	 * Constructs a new {@link Glyph} object
	 * 
	 * @param characters
	 *            the character sequence forming the glyph; must not be null
	 */
	public Glyph(char[] characters, float xl, float yt, float width, float height, float baseline) {
		Objects.assertNotNull("c", characters);

		this.characters = characters;
		this.baseline = baseline;
		// A glyph's bounds are set directly here; updateBounds below does nothing because a glyph
		// has no children.
		bounds.setFrame(xl, yt, width, height);
	}

	/**
	 * Constructs a new {@link Glyph} object for a single character
	 */
	public Glyph(char c, float xl, float yt, float width, float height, float baseline) {
		this(new char[] { c }, xl, yt, width, height, baseline);
	}

	@Override
	public String toString() {
		return "Glyph [c=" + Arrays.toString(this.characters) + ", x=" + bounds.x + ", y=" + bounds.y + ", width=" + bounds.width + ", height=" + bounds.height + ", baseline=" + baseline + "]";
	}

	/**
	 * @return the characters
	 */
	public char[] getCharacters() {
		return this.characters;
	}

	/**
	 * @return the baseline
	 */
	public float getBaseline() {
		return this.baseline;
	}

	public void transform(AffineTransform at) {
		bounds.setFrame(AffineTransforms.createTransformedBounds2D(at, bounds));
		// Only the y of the mapped point is kept as the new baseline.
		Point2D.Float p = new Point2D.Float(bounds.x, baseline);
		at.transform(p, p);
		baseline = p.y;
	}

	@Override
	public int length() {
		return this.characters.length;
	}

	public char charAt(int i) {
		// Throws ArrayIndexOutOfBoundsException outside 0 to length() - 1.
		return this.characters[i];
	}

	public void appendTo(StringBuilder bldr) {
		bldr.append(this.characters);
	}

	@Override
	public void updateBounds() {
	}

	/**
	 * @see com.belsatro.jadice.document.internal.text.AbstractTextContent#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Float.floatToIntBits(baseline);
		result = prime * result + Arrays.hashCode(characters);
		return result;
	}

	/**
	 * @see com.belsatro.jadice.document.internal.text.AbstractTextContent#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Glyph other = (Glyph) obj;
		// floatToIntBits makes NaN equal to NaN and 0.0 unequal to -0.0, matching hashCode.
		if (Float.floatToIntBits(baseline) != Float.floatToIntBits(other.baseline))
			return false;
		if (!Arrays.equals(characters, other.characters))
			return false;
		return true;
	}

	/**
	 * @see com.belsatro.jadice.document.internal.text.AbstractTextContent#getChildLayout()
	 */
	@Override
	ChildLayout getChildLayout() {
		return ChildLayout.Manhattan;
	}

	/**
	 * @param g
	 * @return true, if both glyphs consist of the same characters
	 */
	public boolean charactersEqual(Glyph g) {
		if (g.length() != length()) {
			return false;
		}
		for (int i = 0; i < length(); i++) {
			if (charAt(i) != g.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
