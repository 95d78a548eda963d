/*
 * Offers a label and a combo box for choosing print media size. The combo box is backed by an
 * inner model that reads the available and selected media from the dialog model and writes the
 * choice back to it. The group registers for the PrintMedia-Problem property but overrides no
 * update method of its own. Both components are created lazily on first request.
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

public class MediaSize extends AbstractComponentGroup {
  private PrintDialogJComboBox mediaSizeCombobox;
  private PrintDialogJLabel    mediaSizeLabel;

  /**
   * Every call goes straight to the dialog model, so the combo box always shows the selection
   * stored there.
   */
  private final class PrintMediaModel extends AbstractComboBoxModel {

    public PrintMediaModel ( DialogModel model ) {
      super( model, new String[] { "PrintMedia" } );
    }

    @Override
    public Object getElementAt ( int index ) {
      List<PrintMediaItem> items = getPrintModel().getAvailablePrintMedia();
      // Returns null when no media list exists, and getSize then reports 0.
      return items != null ? items.get(index) : null;
    }

    @Override
    public Object getSelectedItem () {
      return getPrintModel().getSelectedPrintMedia();
    }

    @Override
    public int getSize () {
      List<PrintMediaItem> availablePrintMedia = getPrintModel().getAvailablePrintMedia();
      return availablePrintMedia != null ? availablePrintMedia.size() : 0;
    }

    @Override
    public void setSelectedItem ( Object anItem ) {
      // Null is passed through unchanged. Any value that is not a PrintMediaItem is rejected
      // before the cast.
      if (anItem != null && !(anItem instanceof PrintMediaItem))
        throw new IllegalArgumentException("Item of wrong type.");

      getPrintModel().setSelectedPrintMedia((PrintMediaItem)anItem);
    }

  }
  
  @CallOnEDT
  public MediaSize ( DialogModel model ) {
    super(model);
    getPrintModel().addPrintModelListener("PrintMedia-Problem", this);
  }
  
  @CallOnEDT
  public PrintDialogJLabel getMediaSizeLabel () {
    TGASwingUtil.ensureEventDispatchThread();
    if (mediaSizeLabel == null) {
      // ResourceBundle.getString throws MissingResourceException if the bundle lacks the key.
      mediaSizeLabel = new PrintDialogJLabel(PrintDialog.BUNDLE.getString("MediaSize"));
    }
    return mediaSizeLabel;
  }

  @CallOnEDT
  public PrintDialogJComboBox getMediaSizeComboBox () {
    TGASwingUtil.ensureEventDispatchThread();
    if (mediaSizeCombobox == null) {
      mediaSizeCombobox = new PrintDialogJComboBox();
      mediaSizeCombobox.setModel(new PrintMediaModel(getPrintModel()));
    }
    return mediaSizeCombobox;
  }
}
