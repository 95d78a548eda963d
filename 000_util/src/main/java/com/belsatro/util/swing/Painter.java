package com.belsatro.util.swing;

import java.awt.Graphics2D;

/**
 * Paints an area, for example a background, on behalf of an object.
 * 
 * @param <T> the type of the object painted for
 */
public interface Painter<T> {
	/**
	 * Paints the area (0, 0, width, height) of g.
	 */
	void paint(Graphics2D g, T object, int width, int height);
}
