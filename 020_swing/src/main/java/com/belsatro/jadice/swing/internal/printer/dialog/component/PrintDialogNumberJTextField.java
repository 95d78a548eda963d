package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.UIManager;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class PrintDialogNumberJTextField extends JFormattedTextField {
  private static final long serialVersionUID = 1L;

  /**
   * This method creates a {@link JFormattedTextField} that is used to insert a number value.
   * 
   * @param number
   *          the current value
   * @param min
   *          the minimum value
   * @param max
   *          the maximum value
   * @param format
   *          the {@link NumberFormat}
   */
  @SuppressWarnings("boxing")
  @CallOnEDT
  public PrintDialogNumberJTextField(Number number, Comparable<? extends Number> min, Comparable<? extends Number> max, NumberFormat format) {
    super();
    TGASwingUtil.ensureEventDispatchThread();
    setFont(UIManager.getFont("PrintDialog.option.font"));
    NumberFormatter formatter = new NumberFormatter(format);
    // Because allowsInvalid is false, edits that leave the min..max range or cannot be parsed are
    // refused while typing.
    formatter.setMinimum(min);
    formatter.setMaximum(max);
    formatter.setAllowsInvalid(false);
    this.setFormatterFactory(new DefaultFormatterFactory(formatter));
    try {
      // The width fits the longer formatted bound. For example, min 1 and max 999 give 3 columns,
      // and min -100 gives 4.
      String minimum = formatter.valueToString(min);
      String maximum = formatter.valueToString(max);
      this.setColumns(Math.max(minimum.length(), maximum.length()));
    } catch (ParseException e) {
      // column count stays unchanged
    }
    // Set after the formatter factory so the initial value is displayed through that formatter.
    this.setValue(number);
    this.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(final FocusEvent e) {
        // Deferred until the focus event has been handled, so caret placement from the same click
        // does not undo the selection.
        TGASwingUtil.invokeLater(new Runnable() {
          public void run() {
            // select all the characters on focus...
            PrintDialogNumberJTextField.this.selectAll();
          }
        });
      }
    });
  }
}
