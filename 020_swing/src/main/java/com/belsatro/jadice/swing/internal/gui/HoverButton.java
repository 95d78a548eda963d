package com.belsatro.jadice.swing.internal.gui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class HoverButton extends JButton {

  private static final long serialVersionUID = 1L;

  private static final String UI_CLASS_ID = "HoverButtonUI";

  /**
   * Instantiates a new hover button.
   * 
   * @param a
   *          the action
   */
  public HoverButton(Action a) {
    super(a);
    // Clears the text taken from the action so only its icon shows.
    setText(null);
  }

  /**
   * Instantiates a new hover button.
   * 
   * @param icon
   *          the icon
   */
  public HoverButton(Icon icon) {
    super(icon);
  }

  /**
   * Instantiates a new hover button.
   * 
   * @param text
   *          the text
   * @param icon
   *          the icon
   */
  public HoverButton(String text, Icon icon) {
    super(text, icon);
  }

  @Override
  public void updateUI() {
    // Always installs a HoverButtonUI, whatever the look and feel, so a look-and-feel switch keeps
    // the hover style.
    setUI(new HoverButtonUI());
  }

  @Override
  public String getUIClassID() {
    return UI_CLASS_ID;
  }
}
