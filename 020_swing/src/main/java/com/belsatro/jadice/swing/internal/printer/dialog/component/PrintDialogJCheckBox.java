/*
 * JCheckBox for the print dialog where every constructor chains down to the text-only one, which
 * applies the PrintDialog.option.font font, and then adds alignment or selection state on top.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import javax.swing.JCheckBox;
import javax.swing.UIManager;

public class PrintDialogJCheckBox extends JCheckBox {
  private static final long serialVersionUID = 1L;

  @CallOnEDT
  public PrintDialogJCheckBox(String text, int alignment, boolean isSelected) {
    this(text, alignment);
    // Selection is set last, after the chained constructors have applied font and alignment.
    setSelected(isSelected);
  }

  @CallOnEDT
  public PrintDialogJCheckBox(String text, int alignment) {
    this(text);
    setHorizontalAlignment(alignment);
  }

  @CallOnEDT
  public PrintDialogJCheckBox(String text, boolean isSelected) {
    this(text);
    setSelected(isSelected);
  }

  @CallOnEDT
  public PrintDialogJCheckBox(String text) {
    super(text);
    TGASwingUtil.ensureEventDispatchThread();
    setFont(UIManager.getFont("PrintDialog.option.font"));
  }
}
