/*
 * Sizes and paints an icon inside a border, the size being the icon's plus the border's insets. A
 * null border adds nothing, and a null icon leaves only the border.
 */
package com.belsatro.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.border.Border;

/**
 * An icon with a border painted around it. A <code>null</code> icon counts as empty.
 */
public class BorderIcon implements Icon {
	private final Icon icon;
	private final Border border;

	public BorderIcon(Icon icon, Border border) {
		this.icon = icon;
		this.border = border;
	}

	private Insets insets(Component c) {
		return border != null ? border.getBorderInsets(c) : new Insets(0, 0, 0, 0);
	}

	public int getIconWidth() {
		// No component is at hand here, so the insets are asked for with null.
		final Insets i = insets(null);
		return (icon != null ? icon.getIconWidth() : 0) + i.left + i.right;
	}

	public int getIconHeight() {
		final Insets i = insets(null);
		return (icon != null ? icon.getIconHeight() : 0) + i.top + i.bottom;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (border != null) {
			border.paintBorder(c, g, x, y, getIconWidth(), getIconHeight());
		}
		if (icon != null) {
			// With a 16x16 icon and insets of 2 on each side, the icon is 20x20 and is painted at
			// x + 2, y + 2.
			final Insets i = insets(c);
			icon.paintIcon(c, g, x + i.left, y + i.top);
		}
	}
}
