/*
 * Paints the page view background as a vertical gradient from lighter gray at the top to darker
 * gray at the bottom, sized to the given height.
 */
package com.belsatro.jadice.swing.pageview;

import com.belsatro.util.swing.Painter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

class PageViewBackgroundPainter implements Painter<Object> {

  private final Color color1 = new Color(0xbe, 0xbe, 0xbe);

  private final Color color2 = new Color(0xa0, 0xa0, 0xa0);
  
  /**
   * Constructor
   */
  public PageViewBackgroundPainter() {
  }

  @Override
  public void paint(Graphics2D g2d, Object object, int width, int height) {
    // Both gradient points sit at x=0, so the color changes only vertically; the object argument
    // is never read.
    g2d.setPaint(new GradientPaint(0, 0, color1, 0, height, color2));
    g2d.fillRect(0, 0, width, height);
  }

}
