/*
 * Offers a combo box for choosing print media from the dialog model, plus a warning label that is
 * shown while the model reports the media as invalid. The combo box reads and writes through a
 * nested model that hands every call to the dialog model, so the combo box keeps no selection of
 * its own. The group listens for the PrintMedia-Problem property and answers each change by
 * recomputing the label's visibility. Component access is checked to run on the event dispatch
 * thread.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJComboBox;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractComboBoxModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.jadice.swing.internal.printer.model.PrintMediaItem;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.Container;
import java.util.List;

public class MediaSelection extends AbstractComponentGroup {

  private PrintDialogJComboBox mediaSizeCombobox;
  private PrintDialogJLabel    mediaProblemLabel;

  /**
   * Static, so it holds no link to the group; every value it reports comes from the dialog model
   * given to the base class.
   */
  private static final class PrintMediaModel extends AbstractComboBoxModel {

    public PrintMediaModel ( DialogModel model ) {
      super( model, new String[] { "PrintMedia" } );
    }

    @Override
    public Object getElementAt ( int index ) {
      List<PrintMediaItem> available = getPrintModel().getAvailablePrintMedia();
      // A null media list yields null here, and getSize reports 0 in that case, so a combo box has
      // no index to ask for.
      return available == null ? null : available.get(index);
    }

    @Override
    public Object getSelectedItem () {
      TGASwingUtil.ensureEventDispatchThread();
      return getPrintModel().getSelectedPrintMedia();
    }

    @Override
    public int getSize () {
      TGASwingUtil.ensureEventDispatchThread();
      List<PrintMediaItem> available = getPrintModel().getAvailablePrintMedia();
      return available == null ? 0 : available.size();
    }

    @Override
    public void setSelectedItem ( Object item ) {
      TGASwingUtil.ensureEventDispatchThread();
      // Null passes this check and is handed to setSelectedPrintMedia as is. Any type other than
      // PrintMediaItem is rejected before the cast.
      if (item != null && !(item instanceof PrintMediaItem))
        throw new IllegalArgumentException("Item has wrong type: " + item.getClass().getName() + ". Should be "
                                           + PrintMediaItem.class.getName());
      
      getPrintModel().setSelectedPrintMedia((PrintMediaItem)item);
    }

  }
  
  @CallOnEDT
  public MediaSelection ( DialogModel model ) {
    super(model);
    // Registers before the components are built. initialize then calls updateComponents once, so
    // the label starts in the right state without waiting for an event.
    getPrintModel().addPrintModelListener("PrintMedia-Problem", this);
    initialize();
  }

  private void initialize () {
    // Both getters create their components lazily, and calling them here makes sure they exist
    // before updateComponents touches the label.
    getMediaProblemLabel();
    getMediaSizeComboBox();

    updateComponents();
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

  @CallOnEDT
  public PrintDialogJLabel getMediaProblemLabel () {
    TGASwingUtil.ensureEventDispatchThread();
    if (mediaProblemLabel == null) {
      mediaProblemLabel = new PrintDialogJLabel("A problem occured while retrieving media information.");
    }
    return mediaProblemLabel;
  }

  @Override
  @CallOnEDT
  public void printModelChanged ( DialogModelEvent event ) {
    TGASwingUtil.ensureEventDispatchThread();
    updateComponents();
  }

  @Override
  protected void updateComponents () {
    // Example: if isMediaValid returns false, the label becomes visible. invalidate plus the
    // parent's validate then lays out the container again, so the space for the label appears or
    // disappears.
    getMediaProblemLabel().setVisible(!getPrintModel().isMediaValid());
    getMediaProblemLabel().invalidate();
    // the label has no parent yet while the group is being initialized
    Container parent = getMediaProblemLabel().getParent();
    if (parent != null)
      parent.validate();
  }
}
