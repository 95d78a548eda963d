package com.belsatro.jadice.document.internal.text;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Expands each glyph around its centre and unites the results for composite content.
 */
public final class DefaultVisualBoundsProcessor implements VisualBoundsProcessor {

	/**
	 * The factor by which the width of glyphs shall be adapted. The center point of the glyph is retained.
	 */
	public float horizontalExpansion = 1.3f;

	/**
	 * The factor by which the height of glyphs shall be adapted. The center point of the glyph is retained.
	 */
	public float verticalExpansion = 1.3f;

	/**
	 * Constructs a new {@link DefaultVisualBoundsProcessor} object
	 * 
	 * @param horizontalExpansion
	 *            The factor by which the width of glyphs shall be adapted. The center point of the glyph is retained.
	 * @param verticalExpansion
	 *            The factor by which the height of glyphs shall be adapted. The center point of the glyph is retained.
	 */
	public DefaultVisualBoundsProcessor(float horizontalExpansion, float verticalExpansion) {
		this.horizontalExpansion = horizontalExpansion;
		this.verticalExpansion = verticalExpansion;
	}

	@Override
	public Shape getVisualBounds(TextContent<?> content) {
		if (content instanceof Glyph) {
			Glyph glyph = (Glyph) content;
			float width = glyph.getWidth() * horizontalExpansion;
			float height = glyph.getHeight() * verticalExpansion;
			// Centre is kept. Example: width 10 at x 100 with factor 1.3 gives width 13 at x 98.5.
			float x = glyph.getX() - (width - glyph.getWidth()) / 2;
			float y = glyph.getY() - (height - glyph.getHeight()) / 2;
			return new Rectangle2D.Float(x, y, width, height);
		} else {
			// Recursive union of the children's expanded bounds; content without children yields
			// an empty Area.
			Area area = new Area();

			for (TextContent<?> c : content)
				area.add(new Area(getVisualBounds(c)));

			return area;
		}
	}

}
