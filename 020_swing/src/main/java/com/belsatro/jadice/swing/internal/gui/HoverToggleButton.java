package com.belsatro.jadice.swing.internal.gui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

public class HoverToggleButton extends JToggleButton {

  private static final long serialVersionUID = 1L;

  /**
   * Instantiates a new hover toggle button.
   * 
   * @param a
   *          the action
   */
  public HoverToggleButton(Action a) {
    super(a);
    // Clears the text taken from the action so only its icon shows.
    setText(null);
  }

  /**
   * Instantiates a new hover toggle button.
   * 
   * @param icon
   *          the icon
   */
  public HoverToggleButton(Icon icon) {
    super(icon);
  }

  /**
   * Instantiates a new hover toggle button.
   * 
   * @param text
   *          the text
   * @param icon
   *          the icon
   */
  public HoverToggleButton(String text, Icon icon) {
    super(text, icon);
  }

  @Override
  public void updateUI() {
    // Uses the same HoverButtonUI as HoverButton, but keeps JToggleButton's UI class ID.
    setUI(new HoverButtonUI());
  }

}
