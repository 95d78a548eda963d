package com.belsatro.util.swing;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Helpers for rectangles.
 */
public final class Rectangles {
	private Rectangles() {
	}

	/**
	 * @return the area, 0 for an empty rectangle
	 */
	public static double area(Rectangle2D r) {
		return r.isEmpty() ? 0 : r.getWidth() * r.getHeight();
	}

	/**
	 * @return the distance of p from the rectangle, 0 if it lies inside
	 */
	public static double distance(Rectangle2D r, Point2D p) {
		final double dx = Math.max(0, Math.max(r.getMinX() - p.getX(), p.getX() - r.getMaxX()));
		final double dy = Math.max(0, Math.max(r.getMinY() - p.getY(), p.getY() - r.getMaxY()));
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * @return a copy grown by dx on the left and right and dy at the top and bottom
	 */
	public static Rectangle dilate(Rectangle r, int dx, int dy) {
		final Rectangle d = new Rectangle(r);
		d.grow(dx, dy);
		return d;
	}

	/**
	 * @return a copy grown by dx on the left and right and dy at the top and bottom
	 */
	public static Rectangle2D dilate(Rectangle2D r, double dx, double dy) {
		return new Rectangle2D.Double(r.getX() - dx, r.getY() - dy, r.getWidth() + 2 * dx, r.getHeight() + 2 * dy);
	}

	/**
	 * @return the smallest integer rectangle holding r
	 */
	public static Rectangle enlargeToGrid(Rectangle2D r) {
		final int x = (int) Math.floor(r.getMinX());
		final int y = (int) Math.floor(r.getMinY());
		return new Rectangle(x, y, (int) Math.ceil(r.getMaxX()) - x, (int) Math.ceil(r.getMaxY()) - y);
	}
}
