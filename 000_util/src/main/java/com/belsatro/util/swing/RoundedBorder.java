package com.belsatro.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A rounded rectangle in one color, either filled (the area under the content included, so content
 * painted afterwards lies on it) or outlined. The insets are half the corner radius.
 */
public class RoundedBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	private final int radius;
	private final Color color;
	private final boolean filled;
	private final boolean antialiased;

	/**
	 * A filled, antialiased border.
	 */
	public RoundedBorder(int radius, Color color) {
		this(radius, color, true, true);
	}

	public RoundedBorder(int radius, Color color, boolean filled, boolean antialiased) {
		this.radius = radius;
		this.color = color;
		this.filled = filled;
		this.antialiased = antialiased;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiased
				? RenderingHints.VALUE_ANTIALIAS_ON
				: RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setColor(color);
		if (filled) {
			g2.fillRoundRect(x, y, width, height, 2 * radius, 2 * radius);
		} else {
			g2.drawRoundRect(x, y, width - 1, height - 1, 2 * radius, 2 * radius);
		}
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		final int i = Math.max(1, radius / 2);
		insets.set(i, i, i, i);
		return insets;
	}
}
