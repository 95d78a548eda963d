/*
 * Empty JComboBox for the print dialog that takes its font from the UIManager key
 * PrintDialog.option.font once the superclass has built it.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import javax.swing.JComboBox;
import javax.swing.UIManager;

public class PrintDialogJComboBox extends JComboBox {
  private static final long serialVersionUID = 1L;

  @CallOnEDT
  public PrintDialogJComboBox() {
    super();
    TGASwingUtil.ensureEventDispatchThread();
    setFont(UIManager.getFont("PrintDialog.option.font"));
  }
}
