/*
 * Maps a piece of text content to a shape outlining where it appears.
 */
package com.belsatro.jadice.document.internal.text;

import java.awt.Shape;

public interface VisualBoundsProcessor {

	public Shape getVisualBounds(TextContent<?> textContent);
}
