package com.belsatro.util.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * The backdrop of a rolled out box: a rounded box filled with a (translucent) color and outlined in
 * its opaque version, with a soft shadow around it. Content painted afterwards lies on the box.
 */
public class RolloutBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	private final int radius;
	private final int shadowSize;
	private final int padding;
	private final int shadowAlpha;
	private final int lineWidth;
	private final Color color;

	/**
	 * @param radius the corner radius
	 * @param shadowSize the width of the shadow around the box
	 * @param padding the space between the outline and the content
	 * @param shadowAlpha the alpha (0-255) of the shadow next to the box, fading outwards
	 * @param lineWidth the width of the outline
	 * @param color the fill color
	 */
	public RolloutBorder(int radius, int shadowSize, int padding, int shadowAlpha, int lineWidth, Color color) {
		this.radius = radius;
		this.shadowSize = shadowSize;
		this.padding = padding;
		this.shadowAlpha = shadowAlpha;
		this.lineWidth = lineWidth;
		this.color = color;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final int s = shadowSize;
		final RoundRectangle2D box = new RoundRectangle2D.Float(x + s, y + s, width - 2 * s, height - 2 * s, 2 * radius, 2 * radius);
		final Area outside = new Area(new Rectangle(x, y, width, height));
		outside.subtract(new Area(box));
		g2.clip(outside);
		for (int i = s; i > 0; i--) {
			g2.setColor(new Color(0, 0, 0, shadowAlpha / s));
			g2.fill(new RoundRectangle2D.Float(x + s - i, y + s - i, width - 2 * (s - i), height - 2 * (s - i), 2 * (radius + i), 2 * (radius + i)));
		}
		g2.dispose();
		final Graphics2D g3 = (Graphics2D) g.create();
		g3.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g3.setColor(color);
		g3.fill(box);
		if (lineWidth > 0) {
			g3.setColor(new Color(color.getRGB()));
			g3.setStroke(new BasicStroke(lineWidth));
			g3.draw(new RoundRectangle2D.Float(x + s + lineWidth / 2f, y + s + lineWidth / 2f, width - 2 * s - lineWidth, height - 2 * s - lineWidth, 2 * radius, 2 * radius));
		}
		g3.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		final int i = shadowSize + lineWidth + padding;
		insets.set(i, i, i, i);
		return insets;
	}
}
