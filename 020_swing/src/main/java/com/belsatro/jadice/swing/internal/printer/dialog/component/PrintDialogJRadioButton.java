/*
 * JRadioButton for the print dialog where all constructors end in the three-argument one, which
 * sets text, selection, horizontal alignment and the PrintDialog.option.font font.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class PrintDialogJRadioButton extends JRadioButton {
  private static final long serialVersionUID = 1L;

  @CallOnEDT
  public PrintDialogJRadioButton(String text) {
    // Defaults are leading alignment and an unselected button.
    this(text, SwingConstants.LEADING, false);
  }

  @CallOnEDT
  public PrintDialogJRadioButton(String text, int alignment) {
    this(text, alignment, false);
  }

  @CallOnEDT
  public PrintDialogJRadioButton(String text, int alignment, boolean isSelected) {
    super(text, isSelected);
    TGASwingUtil.ensureEventDispatchThread();
    setHorizontalAlignment(alignment);
    setFont(UIManager.getFont("PrintDialog.option.font"));
  }

  @CallOnEDT
  public PrintDialogJRadioButton(String text, boolean isSelected) {
    // Only the selection is given here, so alignment falls back to leading, as in the text-only
    // constructor.
    this(text, SwingConstants.LEADING, isSelected);
  }
}
