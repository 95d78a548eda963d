/*
 * Offers a caption label and a combo box for choosing the print service, backed directly by the
 * dialog model instead of a copied list. The inner combo box model reads the available items and
 * the current selection from the dialog model on every call, and writes selection changes back to
 * it. It subscribes to the "PrintService" property, so its inherited handling sends a whole-list
 * change event to the combo box whenever that property changes. The group itself holds no
 * displayed values, which is why its own update method is empty.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJComboBox;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractComboBoxModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.PrintMediaItem;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.util.List;

public class PrinterSelection extends AbstractComponentGroup {

  private PrintDialogJLabel printerServiceLabel;
  private PrintDialogJComboBox printerServiceComboBox;

  /**
   * Adapts the dialog model to Swing's combo box contract; the base constructor subscribes it to
   * the "PrintService" property only.
   */
  class PrinterSelectionModel extends AbstractComboBoxModel {

    public PrinterSelectionModel(DialogModel printModel) {
      super(printModel, new String[] {"PrintService"});
    }

    @Override
    public Object getElementAt(int index) {
      // A null list is treated as empty: getSize then reports 0. An index outside a non-null list
      // still throws from List.get.
      List availablePrintServiceItems = getPrintModel().getAvailablePrintServiceItems();
      if (availablePrintServiceItems != null) {
        return availablePrintServiceItems.get(index);
      } else {
        return null;
      }
    }

    @Override
    public Object getSelectedItem() {
      return getPrintModel().getSelectedPrintServiceItem();
    }

    @Override
    public int getSize() {
      List availablePrintServiceItems = getPrintModel().getAvailablePrintServiceItems();
      if (availablePrintServiceItems != null) {
        return availablePrintServiceItems.size();
      } else {
        return 0;
      }
    }

    @Override
    public void setSelectedItem(Object object) {
      // Null clears the selection in the dialog model; any other type, e.g. a String, is rejected
      // with IllegalArgumentException instead of being cast.
      if (object == null || object instanceof PrintMediaItem) {
        PrintMediaItem item = (PrintMediaItem) object;
        getPrintModel().setSelectedPrintServiceItem(item);
      } else {
        throw new IllegalArgumentException("Item of wrong type.");
      }
    }
  }

  @CallOnEDT
  public PrinterSelection(DialogModel model) {
    super(model);
    // Unlike the other groups, this one builds no components here; the label and combo box are
    // created on their first getter call.
    getPrintModel().addPrintModelListener("PrintService", this);
  }

  /**
   * Gets the printer service label.
   * 
   * @return the printer service label
   */
  @CallOnEDT
  public PrintDialogJLabel getPrinterServiceLabel() {
    TGASwingUtil.ensureEventDispatchThread();
    if (null == printerServiceLabel) {
      printerServiceLabel = new PrintDialogJLabel(PrintDialog.BUNDLE.getString("Printer"));

    }
    return printerServiceLabel;
  }

  /**
   * Gets the printer service combo box.
   * 
   * @return the printer service combo box
   */
  @CallOnEDT
  public PrintDialogJComboBox getPrinterServiceComboBox() {
    TGASwingUtil.ensureEventDispatchThread();
    if (null == printerServiceComboBox) {
      printerServiceComboBox = new PrintDialogJComboBox();
      // The model is attached only when the combo box is first built, so each group creates one
      // combo box model and registers it with the dialog model once.
      printerServiceComboBox.setModel(new PrinterSelectionModel(getPrintModel()));
    }
    return printerServiceComboBox;
  }

  /**
   * Nothing to refresh here, because the combo box model pulls items and selection from the dialog
   * model whenever Swing asks.
   */
  @Override
  protected void updateComponents() {
    // Nothing to update
  }

}
