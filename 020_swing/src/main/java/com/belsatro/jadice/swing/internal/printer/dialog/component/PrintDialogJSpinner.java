/*
 * Integer spinner for the print dialog limited to 1 to 999 in steps of 1, starting at 1; its text
 * field shows plain digits and is made non-editable, so the value changes only through the arrows
 * or the model.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.text.DefaultFormatter;

public class PrintDialogJSpinner extends JSpinner {

  private static final long serialVersionUID = 1L;

  /**
   * This {@link JSpinner} component is optimized for displaying numbers between 1 (min) and 999 (max).
   */
  @CallOnEDT
  public PrintDialogJSpinner() {
    super(new SpinnerNumberModel(1, 1, 999, 1));
    TGASwingUtil.ensureEventDispatchThread();

    // The pattern "#" shows whole numbers without grouping separators, so 999 appears as just
    // those three digits.
    JSpinner.NumberEditor editor = new JSpinner.NumberEditor(this, "#");
    setEditor(editor);
    editor.getFormat().setParseIntegerOnly(true);
    ((DefaultFormatter) getTextField().getFormatter()).setAllowsInvalid(false);
    setFont(UIManager.getFont("PrintDialog.option.font"));
    getTextField().setEditable(false);
  }

  @CallOnEDT
  public JFormattedTextField getTextField() {
    TGASwingUtil.ensureEventDispatchThread();

    JComponent editor = getEditor();
    // Only a DefaultEditor exposes a text field, and any other editor yields null, so the
    // constructor relies on the NumberEditor it installed.
    if (editor instanceof JSpinner.DefaultEditor) {
      return ((JSpinner.DefaultEditor) editor).getTextField();
    } else {
      System.err.println("Unexpected editor type: " + getEditor().getClass() + " isn't a descendant of DefaultEditor");
      return null;
    }
  }
}
