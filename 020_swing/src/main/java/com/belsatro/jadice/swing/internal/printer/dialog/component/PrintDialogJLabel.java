/*
 * JLabel for the print dialog whose font comes from the UIManager key PrintDialog.option.font.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class PrintDialogJLabel extends JLabel {
  private static final long serialVersionUID = 1L;

  @CallOnEDT
  public PrintDialogJLabel(String text) {
    // Without an explicit alignment the text is placed at the leading edge, which is the left side
    // in left-to-right layouts.
    this(text, SwingConstants.LEADING);
  }

  @CallOnEDT
  public PrintDialogJLabel(String text, int horizontalAlignment) {
    super(text, horizontalAlignment);
    TGASwingUtil.ensureEventDispatchThread();
    setFont(UIManager.getFont("PrintDialog.option.font"));
  }
}
