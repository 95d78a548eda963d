/*
 * Shows the selected print service's state as a caption label and an info label filled from the
 * dialog model's state string. The group registers for both "PrintService" and
 * "PrintService-State", so both a switch to another printer and a state change of the current
 * printer are reported to it. The constructor builds both labels and then writes the current state
 * once.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

public class PrinterState extends AbstractComponentGroup {
  private PrintDialogJLabel stateLabel;
  private PrintDialogJLabel stateInfo;

  /**
   * Instantiates this PrinterState
   */
  @CallOnEDT
  public PrinterState(DialogModel printModel) {
    super(printModel);
    getPrintModel().addPrintModelListener("PrintService", this);
    getPrintModel().addPrintModelListener("PrintService-State", this);
    // Creating the info label before the update keeps updateComponents writing to the same
    // instance that getPrinterStateInfo later returns.
    getPrinterStateInfo();
    getPrinterStateLabel();
    updateComponents();
  }

  /**
   * Gets the state label
   * 
   * @return the label
   */
  @CallOnEDT
  public PrintDialogJLabel getPrinterStateLabel() {
    TGASwingUtil.ensureEventDispatchThread();
    if (null == stateLabel) {
      stateLabel = new PrintDialogJLabel(PrintDialog.BUNDLE.getString("State"));
    }
    return stateLabel;
  }

  /**
   * Gets the state info
   * 
   * @return the info
   */
  @CallOnEDT
  public PrintDialogJLabel getPrinterStateInfo() {
    TGASwingUtil.ensureEventDispatchThread();
    if (null == stateInfo) {
      stateInfo = new PrintDialogJLabel("No information");
    }
    return stateInfo;
  }

  @Override
  protected void updateComponents() {
    // Replaces the "No information" placeholder with the model's current state string.
    getPrinterStateInfo().setText(getPrintModel().getPrinterStateAsString());
  }
}
