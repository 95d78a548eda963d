package com.belsatro.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * A filled triangle pointing in one of the directions {@link SwingConstants#NORTH},
 * {@link SwingConstants#SOUTH}, {@link SwingConstants#EAST} or {@link SwingConstants#WEST}. It is
 * size pixels long in its direction and 2 * size - 1 wide.
 */
public class ArrowIcon implements Icon {
	private final int size;
	private final int direction;
	private final Color color;
	private final Color disabledColor;

	/**
	 * @param color the color on an enabled component
	 * @param disabledColor the color on a disabled component
	 */
	public ArrowIcon(int size, int direction, Color color, Color disabledColor) {
		this.size = size;
		this.direction = direction;
		this.color = color;
		this.disabledColor = disabledColor;
	}

	private boolean isVertical() {
		return direction == SwingConstants.NORTH || direction == SwingConstants.SOUTH;
	}

	public int getIconWidth() {
		return isVertical() ? 2 * size - 1 : size;
	}

	public int getIconHeight() {
		return isVertical() ? size : 2 * size - 1;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		final int l = size - 1;
		final int w = 2 * size - 2;
		final Polygon p = new Polygon();
		switch (direction) {
		case SwingConstants.NORTH:
			p.addPoint(x, y + l);
			p.addPoint(x + w, y + l);
			p.addPoint(x + l, y);
			break;
		case SwingConstants.SOUTH:
			p.addPoint(x, y);
			p.addPoint(x + w, y);
			p.addPoint(x + l, y + l);
			break;
		case SwingConstants.WEST:
			p.addPoint(x + l, y);
			p.addPoint(x + l, y + w);
			p.addPoint(x, y + l);
			break;
		default:
			p.addPoint(x, y);
			p.addPoint(x, y + w);
			p.addPoint(x + l, y + l);
		}
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(c == null || c.isEnabled() ? color : disabledColor);
		g2.fillPolygon(p);
		g2.drawPolygon(p);
		g2.dispose();
	}
}
