package com.belsatro.jadice.swing.pageview;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Basic PageView UI. Every PageView UI has to implement these methods in order to keep PageView working.
 *
 */
public abstract class PageViewUI extends ComponentUI {

  /**
   * Paints the background of the page view integrated between the scrollbars
   *
   * @param g the graphics to paint the background with
   * @param c the component
   */
  abstract public void paintBackground(Graphics2D g, final JComponent c);

  /**
   * Used to paint some decorations along the current page rectangle. This method is called each time the page must be repainted. It can add decorations to
   * the page such as current page marker, search results, or even annotations.
   *
   * @param g g
   * @param c c
   * @param pageRect pageRect
   * @param repaint if true, a full repaint is requested. If false, only a part of the page has been repainted, for better performances, page decoration
   *          should not be repainted.
   */
  abstract public void paintPageDecoration(final Graphics2D g, final JComponent c, final Rectangle pageRect, final boolean repaint);
}
