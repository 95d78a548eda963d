/*
 * JButton for the print dialog whose font is taken from the UIManager key PrintDialog.option.font
 * after the superclass has set text and icon.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

public class PrintDialogJButton extends JButton {

  private static final long serialVersionUID = 1L;

  @CallOnEDT
  public PrintDialogJButton(String text) {
    // A null icon gives a text-only button that goes through the same setup.
    this(text, null);
  }

  @CallOnEDT
  public PrintDialogJButton(String text, Icon icon) {
    super(text, icon);
    TGASwingUtil.ensureEventDispatchThread();
    setFont(UIManager.getFont("PrintDialog.option.font"));
  }

}
