/*
 * Provides the copies label and spinner, bound to the copy count in the DialogModel. The
 * constructor registers this group for the "Copies" and "Copies-Supported" properties.
 * updateComponents enables or disables both components from isCopiesSupported. The spinner model
 * keeps no value of its own: it reads and writes the requested copies on the print model and
 * clamps each step to the model's minimum and maximum.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJSpinner;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractSpinnerModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

public class Copies extends AbstractComponentGroup
{
  private PrintDialogJLabel copiesLabel;
  private PrintDialogJSpinner copiesSpinner;

  @CallOnEDT
  public Copies(DialogModel printModel)
  {
    super(printModel);
    // Registering for the supported flag as well as the count lets the group react when the
    // printer's copy support changes, not only when the number does.
    getPrintModel().addPrintModelListener("Copies", this);
    getPrintModel().addPrintModelListener("Copies-Supported", this);
  }

  @CallOnEDT
  public PrintDialogJLabel getCopiesLabel()
  {
    TGASwingUtil.ensureEventDispatchThread();
    if (copiesLabel == null) {
      String str = PrintDialog.BUNDLE.getString("Range.Copies");
      copiesLabel = new PrintDialogJLabel(str);
    }
    return copiesLabel;
  }

  @CallOnEDT
  public PrintDialogJSpinner getCopiesSpinner()
  {
    TGASwingUtil.ensureEventDispatchThread();
    if (copiesSpinner == null) {
      copiesSpinner = new PrintDialogJSpinner();
      copiesSpinner.setModel(getCopiesSpinnerModel());
    }
    return copiesSpinner;
  }

  private AbstractSpinnerModel getCopiesSpinnerModel()
  {
    String[] properties = { "Copies" };
    return new AbstractSpinnerModel(getPrintModel(), properties) {

      public Object getNextValue()
      {
        int maxValue = getPrintModel().getCopiesMax();
        int curValue = ((Integer) getValue()).intValue();
        // A step past the maximum returns the maximum itself. With a max of 5 and a current value
        // of 5 (or 7), the next value is 5.
        if (curValue + 1 > maxValue) {
          return new Integer(maxValue);
        }
        return new Integer(curValue + 1);
      }

      public Object getPreviousValue()
      {
        int minValue = getPrintModel().getCopiesMin();
        int curValue = ((Integer) getValue()).intValue();
        // With a min of 1 and a current value of 1, the previous value is 1 again rather than 0.
        if (curValue - 1 < minValue) {
          return new Integer(minValue);
        }
        return new Integer(curValue - 1);
      }

      public Object getValue()
      {
        // Read fresh from the print model on every call, so steps always start from the model's
        // current count.
        return new Integer(getPrintModel().getCopiesRequested());
      }

      public void setValue(Object value)
      {
        // Null also fails the instanceof test, so it throws like any non-Integer. Integers are
        // passed to the print model without clamping here.
        if (value != null && value instanceof Integer) {
          getPrintModel().setCopiesRequested((Integer) value);
        } else {
          throw new IllegalArgumentException("illegal argument: " + value);
        }
      }
    };
  }

  @Override
  protected void updateComponents()
  {
    // Both getters create their component if it is missing, so this can build the label and
    // spinner as a side effect.
    getCopiesLabel().setEnabled(getPrintModel().isCopiesSupported());
    getCopiesSpinner().setEnabled(getPrintModel().isCopiesSupported());
  }
}
