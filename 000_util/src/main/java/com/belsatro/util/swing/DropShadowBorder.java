package com.belsatro.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.border.AbstractBorder;

/**
 * A shadow cast by the content onto its surroundings: the content rectangle, moved by an offset
 * (right and down), fading out over the shadow's size. Only the area outside the content is
 * painted.
 */
public class DropShadowBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	private final int alpha;
	private final int size;
	private final int offsetX;
	private final int offsetY;

	/**
	 * A shadow moved right and down by its size.
	 * 
	 * @param alpha the alpha (0-255) of the shadow under the content
	 * @param size the width over which the shadow fades out
	 */
	public DropShadowBorder(int alpha, int size) {
		this(alpha, size, size, size);
	}

	public DropShadowBorder(int alpha, int size, int offsetX, int offsetY) {
		this.alpha = alpha;
		this.size = size;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		final Insets i = getBorderInsets(c);
		final Rectangle content = new Rectangle(x + i.left, y + i.top, width - i.left - i.right, height - i.top - i.bottom);
		final Area outside = new Area(new Rectangle(x, y, width, height));
		outside.subtract(new Area(content));
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(outside);
		// Layers grow from the shadow's core outwards, so the alpha sums up towards the content.
		g2.setColor(new Color(0, 0, 0, Math.max(1, alpha / (size + 1))));
		for (int d = 0; d <= size; d++) {
			final Rectangle r = new Rectangle(content);
			r.translate(offsetX, offsetY);
			r.grow(d, d);
			g2.fill(r);
		}
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(Math.max(0, size - offsetY), Math.max(0, size - offsetX), size + offsetY, size + offsetX);
		return insets;
	}
}
