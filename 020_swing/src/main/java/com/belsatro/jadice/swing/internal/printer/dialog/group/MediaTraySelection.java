/*
 * Offers a label and a combo box for picking the paper tray of the current print service. Unlike a
 * model that only delegates, this combo box model keeps its own cached tray list and selection. It
 * builds the list from the attribute values the service supports, always putting an automatic
 * entry first, and rebuilds it whenever it is notified of a dialog model change. Choosing an entry
 * either adds the tray to the dialog model's customized print request attributes or removes the
 * Media attribute from them.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJComboBox;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractComboBoxModel;
import com.belsatro.jadice.swing.internal.printer.model.DefaultDialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;

public class MediaTraySelection extends AbstractComponentGroup {
  private PrintDialogJLabel    mediaTrayLabel;
  private PrintDialogJComboBox mediaTrayCombobox;

  private static final class PrintTrayModel extends AbstractComboBoxModel {

    /**
     * Cached tray entries; null means the list has to be rebuilt on next access.
     */
    private List<MediaTrayItem> availableMediaTrayItems;
    /**
     * The selection lives here, not in the dialog model, and each rebuild of the list resets it to
     * the automatic entry.
     */
    private MediaTrayItem       selectedMediaTrayItem;

    public PrintTrayModel ( DialogModel model ) {
      super( model, new String[] { "PrintService" } );
    }

    @Override
    public Object getElementAt ( int index ) {
      List<MediaTrayItem> availableMediaTrays = getAvailablePrintMediaTrays();
      return availableMediaTrays != null ? availableMediaTrays.get(index) : null;
    }

    @Override
    public Object getSelectedItem () {
      return selectedMediaTrayItem;
    }

    @Override
    public int getSize () {
      List<MediaTrayItem> availableMediaTrays = getAvailablePrintMediaTrays();
      return availableMediaTrays != null ? availableMediaTrays.size() : 0;
    }

    @Override
    public void setSelectedItem ( Object anItem ) {
      // Null passes the type check but then fails the contains test, because the list holds only
      // non-null items (the automatic item merely wraps a null tray).
      if (anItem != null && !(anItem instanceof MediaTrayItem))
        throw new IllegalArgumentException("Item of wrong type.");
      List<MediaTrayItem> availableMediaTrays = getAvailablePrintMediaTrays();
      // MediaTrayItem does not override equals, so only the very instances in the current cached
      // list pass. Items taken from a list built before the last rebuild are rejected.
      if (availableMediaTrays != null && availableMediaTrays.contains(anItem)) {
        selectedMediaTrayItem = (MediaTrayItem)anItem;
        DefaultDialogModel printModel = (DefaultDialogModel)getPrintModel();
        MediaTray selectedPrintMediaTray = selectedMediaTrayItem != null ? selectedMediaTrayItem.getTray() : null;
        // The automatic entry has a null tray and removes the Media category. A concrete tray is
        // added instead, which works because MediaTray is a subclass of Media.
        if (selectedPrintMediaTray == null)
          printModel.getCustomizedAdditionalPrintRequestAttributes().remove(Media.class);
        else
          printModel.getCustomizedAdditionalPrintRequestAttributes().add(selectedPrintMediaTray);
      } else
        throw new IllegalArgumentException("Item not contained in this model.");
    }

    @Override
    public void printModelChanged ( DialogModelEvent event ) {
      // Rebuilds the tray list first, so the base handling of the event already sees the new
      // entries and the reset selection.
      updateAvailableTrays();
      super.printModelChanged(event);
    }

    private void updateAvailableTrays () {
      // Dropping the cache and then calling the getter rebuilds the list now rather than on its
      // next access.
      availableMediaTrayItems = null;
      getAvailablePrintMediaTrays();
    }

    public List<MediaTrayItem> getAvailablePrintMediaTrays () {
      if (availableMediaTrayItems == null) {
        DefaultDialogModel printModel = (DefaultDialogModel)getPrintModel();
        List<MediaTrayItem> listToDisplay = new ArrayList<MediaTrayItem>();
        // first entry: automatic tray selection
        listToDisplay.add(new MediaTrayItem(null));
        // Prefers values for the MediaTray category and falls back to the Media category. The
        // result may be an array or a single value, and only MediaTray instances are kept.
        // Example: a Media array holding two sizes and one tray yields the automatic entry plus
        // that one tray.
        Object supportedMediaTrays = printModel.getSupportedAttributeValues(MediaTray.class);
        if (supportedMediaTrays == null)
          supportedMediaTrays = printModel.getSupportedAttributeValues(Media.class);
        if (supportedMediaTrays != null) {
          if (supportedMediaTrays.getClass().isArray()) {
            for (Object tray : (Object[])supportedMediaTrays)
              if (tray instanceof MediaTray)
                listToDisplay
                  .add(new MediaTrayItem((MediaTray)tray));
          } else if (supportedMediaTrays instanceof MediaTray)
            listToDisplay
              .add(new MediaTrayItem((MediaTray)supportedMediaTrays));
        }
        // Every rebuild selects the automatic entry and discards any earlier choice.
        selectedMediaTrayItem = listToDisplay.get(0);
        // A size of 1 means only the automatic entry was added, so no tray was found.
        if (listToDisplay.size() == 1)
          System.err
            .println("Could not find any supported media trays for current print service.");
        availableMediaTrayItems = listToDisplay;
      }
      return availableMediaTrayItems;
    }
  }
  
  /**
   * Wraps a tray for display. A null tray stands for automatic selection and is shown with a fixed
   * label.
   */
  private static class MediaTrayItem {

    private final MediaTray tray;

    public MediaTrayItem ( MediaTray tray ) {
      this.tray = tray;
    }

    @Override
    public String toString () {
      return tray != null ? tray.toString() : "Automatisch";
    }

    public MediaTray getTray () {
      return this.tray;
    }
  }
  
  @CallOnEDT
  public MediaTraySelection ( DialogModel model ) {
    super(model);
  }

  @CallOnEDT
  public PrintDialogJLabel getMediaTrayLabel () {
    TGASwingUtil.ensureEventDispatchThread();
    if (mediaTrayLabel == null) {
      mediaTrayLabel = new PrintDialogJLabel(PrintDialog.BUNDLE.getString("MediaTray"));
    }
    return mediaTrayLabel;
  }
  
  @CallOnEDT
  public PrintDialogJComboBox getMediaTrayComboBox () {
    TGASwingUtil.ensureEventDispatchThread();
    if (mediaTrayCombobox == null) {
      mediaTrayCombobox = new PrintDialogJComboBox();
      // Each combo box gets its own PrintTrayModel, so the cached list and selection belong to
      // that combo box.
      mediaTrayCombobox.setModel(new PrintTrayModel(getPrintModel()));
    }
    return mediaTrayCombobox;
  }
  
}
