package com.belsatro.jadice.swing.pageview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * The picture a {@link PageView} shows while it has no page to show: a faint sheet with a few
 * text lines, centered in the view.
 */
public class JadiceBackgroundIcon implements Icon {
  private final int width;
  private final int height;

  public JadiceBackgroundIcon(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Paints the icon centered in an area of the given size.
   */
  public void paint(Graphics2D g, Dimension size) {
    paintIcon(null, g, (size.width - width) / 2, (size.height - height) / 2);
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    final Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(new Color(255, 255, 255, 60));
      g2.fillRoundRect(x, y, width - 1, height - 1, 16, 16);
      g2.setColor(new Color(0, 0, 0, 40));
      g2.drawRoundRect(x, y, width - 1, height - 1, 16, 16);
      // three text lines, each shorter than the one above
      final int line = height / 8;
      for (int i = 0; i < 3; i++) {
        g2.fillRect(x + line * 2, y + line * (2 + 2 * i), (width - line * 4) * (4 - i) / 4, line / 2);
      }
    } finally {
      g2.dispose();
    }
  }

  public int getIconWidth() {
    return width;
  }

  public int getIconHeight() {
    return height;
  }
}
