/*
 * Static helpers for dialog layout that ask the current LayoutStyle for look-and-feel gaps and
 * turn them into fixed struts or an empty border. They also hand out a copy of the dialog insets
 * kept in the UIManager defaults. The class cannot be instantiated.
 */
package com.belsatro.jadice.swing.util;

import com.belsatro.jadice.swing.JadiceComponentAddon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class UI {

  static {
    // make sure JadiceComponentAddon is loaded before the UI defaults are used
    JadiceComponentAddon.class.getName();
  }

  private UI() {
    // prevent instantiation
  }

  public static Insets getDialogInsets() {
    // Returns a copy, so callers can change it without altering the shared default. If the key
    // holds no Insets, getInsets gives null and the clone call throws NullPointerException.
    return (Insets) UIManager.getInsets("Jadice.dialog.insets").clone();
  }

  public static Component createRelatedHorizontalGap(Container parent, JComponent c1, JComponent c2) {
    // EAST asks for the gap with c2 placed to the right of c1 inside parent, and the strut fixes
    // that width. The vertical helpers use SOUTH instead, meaning c2 sits below c1.
    return Box.createHorizontalStrut(LayoutStyle.getInstance().getPreferredGap(c1, c2, LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST, parent));
  }

  public static Component createRelatedVerticalGap(Container parent, JComponent c1, JComponent c2) {
    return Box.createVerticalStrut(LayoutStyle.getInstance().getPreferredGap(c1, c2, LayoutStyle.ComponentPlacement.RELATED, SwingConstants.SOUTH, parent));
  }

  public static Component createUnrelatedVerticalGap(Container parent, JComponent c1, JComponent c2) {
    return Box.createVerticalStrut(LayoutStyle.getInstance().getPreferredGap(c1, c2, LayoutStyle.ComponentPlacement.UNRELATED, SwingConstants.SOUTH, parent));
  }

  public static Component createUnrelatedHorizontalGap(Container parent, JComponent c1, JComponent c2) {
    return Box.createHorizontalStrut(LayoutStyle.getInstance().getPreferredGap(c1, c2, LayoutStyle.ComponentPlacement.UNRELATED, SwingConstants.EAST, parent));
  }

  public static Border createDefaultDialogBorder(Container parent, JComponent comp) {
    LayoutStyle ls = LayoutStyle.getInstance();
    // Insets takes top, left, bottom, right, so the sides are requested in NORTH, WEST, SOUTH,
    // EAST order to match.
    return new EmptyBorder(new Insets(
        ls.getContainerGap(comp, SwingConstants.NORTH, parent),
        ls.getContainerGap(comp, SwingConstants.WEST, parent),
        ls.getContainerGap(comp, SwingConstants.SOUTH, parent),
        ls.getContainerGap(comp, SwingConstants.EAST, parent)));
  }
}
