/*
 * Paints buttons without the usual border and background, drawing a translucent white rounded
 * rectangle with a grey outline while a button is selected or under the mouse, then the normal
 * icon and text over it. installUI removes focus, border, margin and content fill and turns on
 * rollover tracking, which paint depends on. getPreferredSize raises the basic size to an
 * explicitly set minimum and adds the margin.
 */
package com.belsatro.jadice.swing.internal.gui;

import com.belsatro.util.base.Colors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public class HoverButtonUI extends BasicButtonUI {

  /**
   * Invoked by reflection to install the UI for the specified component.
   * 
   * @param c
   *          the component
   * @return the UI
   */
  public static HoverButtonUI createUI(JComponent c) {
    // A new instance is returned for each component.
    return new HoverButtonUI();
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    AbstractButton b = (AbstractButton) c;
    ButtonModel model = b.getModel();
    Insets insets = c.getInsets();

    // Width and height are reduced by one so the outline fits inside the insets: a 30-pixel-wide
    // button without insets gets a 29-wide rectangle covering pixels 0 to 29.
    if (model.isSelected()) {
      g.setColor(Colors.alpha(Color.WHITE, 100));
      g.fillRoundRect(insets.left, insets.top,
                      c.getWidth() - insets.left - insets.right - 1,
                      c.getHeight() - insets.top - insets.bottom - 1, 2, 2);
      g.setColor(new Color(120, 120, 120));
      g.drawRoundRect(insets.left, insets.top,
                      c.getWidth() - insets.left - insets.right - 1,
                      c.getHeight() - insets.top - insets.bottom - 1, 2, 2);
    }

    // Checked separately from selection, so a selected button under the mouse gets the white wash
    // twice and looks brighter.
    if (model.isRollover()) {
      g.setColor(Colors.alpha(Color.WHITE, 100));
      g.fillRoundRect(insets.left, insets.top,
                      c.getWidth() - insets.left - insets.right - 1,
                      c.getHeight() - insets.top - insets.bottom - 1, 2, 2);
      g.setColor(new Color(120, 120, 120));
      g.drawRoundRect(insets.left, insets.top,
                      c.getWidth() - insets.left - insets.right - 1,
                      c.getHeight() - insets.top - insets.bottom - 1, 2, 2);
    }

    // The basic UI paints icon and text last, over the highlight.
    super.paint(g, c);
  }

  @Override
  public void installUI(JComponent c) {
    super.installUI(c);
    AbstractButton b = ((AbstractButton) c);
    // White text matches the hover.foreground default.
    b.setForeground(Color.WHITE);

    b.setBorder(null);
    b.setFocusable(false);
    // Without rollover enabled the model never reports isRollover, and the hover highlight would
    // not appear.
    b.setRolloverEnabled(true);
    b.setBorderPainted(false);
    // No content fill, so only the highlight drawn in paint covers the parent behind the button.
    b.setContentAreaFilled(false);
    b.setMargin(new Insets(0, 0, 0, 0));
  }

  @Override
  public Dimension getPreferredSize(JComponent c) {
    Dimension dim = super.getPreferredSize(c);
    // The minimum size counts only when set explicitly: basic size 24 by 24 with minimum 32 by 20
    // gives 32 by 24.
    if (c.isMinimumSizeSet()) {
      Dimension minSize = c.getMinimumSize();
      dim.width = Math.max(minSize.width, dim.width);
      dim.height = Math.max(minSize.height, dim.height);
    }
    Insets insets = ((AbstractButton) c).getMargin();
    // The margin is added on top; installUI sets it to zero, so this adds nothing unless the
    // margin is changed afterwards.
    dim.width += insets.left + insets.right;
    dim.height += insets.top + insets.bottom;
    return dim;
  }
}
