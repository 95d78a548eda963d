package com.belsatro.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

import com.belsatro.util.swing.effect.EffectLayout;

/**
 * A speech bubble: a rounded box filled with the background and outlined in the foreground, with
 * an optional triangular tail on one edge pointing outwards, for example at the button that opened
 * a popup. Content painted afterwards lies on the bubble.
 */
public class BubbleBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	private final int radius;
	private final Insets innerSpace;
	private final Color foreground;
	private final Color background;
	private final int tailSize;
	private final EffectLayout.Edge tailEdge;
	private final int tailOffset;

	/**
	 * A bubble with the same inner space on all sides.
	 */
	public BubbleBorder(int radius, int innerSpace, Color foreground, Color background, int tailSize,
			EffectLayout.Edge tailEdge, int tailOffset) {
		this(radius, new Insets(innerSpace, innerSpace, innerSpace, innerSpace), foreground, background, tailSize, tailEdge, tailOffset);
	}

	/**
	 * @param radius the corner radius
	 * @param innerSpace the space between the bubble's rounding and the content
	 * @param foreground the outline color
	 * @param background the fill color
	 * @param tailSize the length of the tail (its base is twice as wide)
	 * @param tailEdge the edge carrying the tail, <code>null</code> for none
	 * @param tailOffset the tail's middle, from the left (top and bottom edge) or top (left and right
	 *          edge) of the component
	 */
	public BubbleBorder(int radius, Insets innerSpace, Color foreground, Color background, int tailSize,
			EffectLayout.Edge tailEdge, int tailOffset) {
		this.radius = radius;
		this.innerSpace = (Insets) innerSpace.clone();
		this.foreground = foreground;
		this.background = background;
		this.tailSize = tailEdge != null ? tailSize : 0;
		this.tailEdge = tailEdge;
		this.tailOffset = tailOffset;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		final int t = tailSize;
		float bx = x, by = y, bw = width - 1, bh = height - 1;
		final GeneralPath tail = new GeneralPath();
		if (tailEdge != null) {
			switch (tailEdge) {
			case TOP:
				by += t;
				bh -= t;
				tail.moveTo(x + tailOffset - t, by + 1);
				tail.lineTo(x + tailOffset, y);
				tail.lineTo(x + tailOffset + t, by + 1);
				break;
			case BOTTOM:
				bh -= t;
				tail.moveTo(x + tailOffset - t, by + bh - 1);
				tail.lineTo(x + tailOffset, y + height - 1);
				tail.lineTo(x + tailOffset + t, by + bh - 1);
				break;
			case LEFT:
				bx += t;
				bw -= t;
				tail.moveTo(bx + 1, y + tailOffset - t);
				tail.lineTo(x, y + tailOffset);
				tail.lineTo(bx + 1, y + tailOffset + t);
				break;
			default:
				bw -= t;
				tail.moveTo(bx + bw - 1, y + tailOffset - t);
				tail.lineTo(x + width - 1, y + tailOffset);
				tail.lineTo(bx + bw - 1, y + tailOffset + t);
			}
			tail.closePath();
		}
		final Area bubble = new Area(new RoundRectangle2D.Float(bx, by, bw, bh, 2 * radius, 2 * radius));
		bubble.add(new Area(tail));
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (background != null) {
			g2.setColor(background);
			g2.fill(bubble);
		}
		if (foreground != null) {
			g2.setColor(foreground);
			g2.draw(bubble);
		}
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(radius + innerSpace.top, radius + innerSpace.left, radius + innerSpace.bottom, radius + innerSpace.right);
		if (tailEdge != null) {
			switch (tailEdge) {
			case TOP:
				insets.top += tailSize;
				break;
			case BOTTOM:
				insets.bottom += tailSize;
				break;
			case LEFT:
				insets.left += tailSize;
				break;
			default:
				insets.right += tailSize;
			}
		}
		return insets;
	}
}
