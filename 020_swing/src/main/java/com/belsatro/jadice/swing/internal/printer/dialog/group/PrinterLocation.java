/*
 * Shows the selected print service's location as a pair of labels: a caption taken from the print
 * dialog bundle, and an info label whose text comes from the dialog model. The constructor
 * registers this group as a listener for the "PrintService-Location" property. It then builds both
 * labels and fills the info label once with the model's current location string.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

public class PrinterLocation extends AbstractComponentGroup {
  private PrintDialogJLabel locationLabel;
  private PrintDialogJLabel locationInfo;

  /**
   * Instantiates this PrinterLocation
   */
  @CallOnEDT
  public PrinterLocation(DialogModel printModel) {
    super(printModel);
    getPrintModel().addPrintModelListener("PrintService-Location", this);
    // Both labels are created before the update below, so updateComponents sets text on the same
    // info label the getters hand out.
    getLocationLabel();
    getLocationInfo();
    updateComponents();
  }

  /**
   * Gets the location label
   * 
   * @return the label
   */
  @CallOnEDT
  public PrintDialogJLabel getLocationLabel() {
    TGASwingUtil.ensureEventDispatchThread();
    if (locationLabel == null) {
      locationLabel = new PrintDialogJLabel(PrintDialog.BUNDLE.getString("Location"));
    }
    return locationLabel;
  }

  /**
   * Gets the location info
   * 
   * @return the location info
   */
  @CallOnEDT
  public PrintDialogJLabel getLocationInfo() {
    TGASwingUtil.ensureEventDispatchThread();
    if (locationInfo == null) {
      locationInfo = new PrintDialogJLabel("No information");
    }
    return locationInfo;
  }

  @Override
  protected void updateComponents() {
    // Overwrites the "No information" placeholder with the model's location string; the
    // constructor already calls this once.
    getLocationInfo().setText(getPrintModel().getPrinterLocationAsString());
  }
}
