package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.printer.LayerSelection;
import com.belsatro.jadice.printer.PrintEnvironment;
import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJComboBox;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractComboBoxModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * In the "Elements" group you can select which document layers should be printed.
 */
public class PrintElementSelection extends AbstractComponentGroup {

  /** Drop down menu label. */
  private PrintDialogJLabel elementsLabel;
  /** Drop down menu for all possible print elements. */
  private PrintDialogJComboBox elementsComboBox;

  // Print Element
  /**
   * Simple reflection of each element there is a selection for.
   */
  private class PrintElementItem {

    /**
     * The combo box shows this item via toString and applies its layers on selection.
     */
    private LayerSelection layerSelection;

    /**
     * Constructs a new PrintElementItem object that reflects the given {@link LayerSelection} .
     * 
     * @param layerSelection
     *          the layer selection to reflect
     */
    PrintElementItem(final LayerSelection layerSelection) {
      this.layerSelection = layerSelection;
    }

    /**
     * Returns a {@link Collection} with the {@link DocumentLayer}s this {@link LayerSelection}
     * reflects.
     * 
     * @return The collection with the selected layers.
     * 
     * @see LayerSelection#getLayers()
     */
    public Collection<DocumentLayer> getLayers() {
      return layerSelection.getLayers();
    }

    /**
     * Gives a brief overview of what it is.
     * 
     * @return Name of the layerSelection.
     * 
     * @see LayerSelection#getName(ResourceBundle)
     */
    @Override
    public String toString() {
      // The combo box displays the entry through toString, so this is the visible label.
      return layerSelection.getName(PrintDialog.BUNDLE);
    }
  }

  /**
   * Here the logic behind the PrintElementSelection is realised so that changes in the view will be
   * applied to the print elements of the {@link DialogModel}. Extends the
   * {@link AbstractComboBoxModel}.
   */
  private class PrintElementModel extends AbstractComboBoxModel {
    List<PrintElementItem> items;
    PrintElementItem selectedItem;

    public PrintElementModel(DialogModel model, String[] properties) {
      super(model, properties);
      initialize();
    }

    /**
     * Preselection goes through setSelectedItem, so building the model also writes the chosen
     * layers into the dialog model.
     */
    private void initialize() {
      /*
       * Generate a list of PrintElementItems from the available LayerSelection objects from
       * PrintEnvironment.
       */
      items = new ArrayList<PrintElementItem>();
      // The registry returns a raw collection, so this is an unchecked cast. The order of items
      // follows the registry order.
      for (final LayerSelection layerSelection : (Collection<LayerSelection>) (Collection) PrintEnvironment.getRegisteredLayerSelections()) {
        items.add(new PrintElementItem(layerSelection));
      }

      // preselect the correct selection
      setSelectedItem(getPreselectedItem());
    }

    /**
     * Calculates the best match between the current print elements and the known
     * {@link LayerSelection}s.
     * 
     * @return The selection that reflects the current print elements.
     */
    private PrintElementItem getPreselectedItem() {
      // Scores each candidate: +1 for each of its layers in printElements, -1 for each missing
      // one, and -size when the layer counts differ. With elements {A,B}: {A,B} scores 2, {A}
      // scores -1+1 = 0, and {A,B,C} scores -3+2-1 = -2.
      final Collection printElements = getPrintModel().getPrintElements();
      PrintElementItem best = null;
      int bestMatch = 0;
      for (PrintElementItem candidate : items) {
        int match = 0;
        final Collection candidateLayers = candidate.getLayers();

        // First, penalize all LayerSelection instances which contain more or less layers
        // than printElements.
        if (candidateLayers.size() != printElements.size()) {
          match -= candidateLayers.size();
        }

        /*
         * The number of matching layers defines how good a selection matches, in other
         * words: count the layers contained in printElements.
         */
        for (DocumentLayer candidateLayer : (Collection<DocumentLayer>) candidateLayers) {
          if (printElements.contains(candidateLayer)) {
            match++;
          } else {
            match--;
          }
        }

        // Strict comparison, so the earliest candidate wins ties, and a score of 0 or less is
        // never picked.
        if (match > bestMatch) {
          best = candidate;
          bestMatch = match;
        }
      }

      // Last resort: if no candidate is found, we assume the first one in the list to be "best"
      if (best == null) {
        // Throws IndexOutOfBoundsException when no layer selections are registered.
        return items.get(0);
      }

      return best;
    }

    /**
     * Sets the printElements according to the selected {@link PrintElementItem} .
     * 
     * @see AbstractComboBoxModel#setSelectedItem(Object)
     */
    public void setSelectedItem(Object obj) {
      // Overrides the fields selectedItem attribute based on the obj type.
      if (obj instanceof PrintElementItem) {
        // Any other value, including null, is ignored and leaves both the selection and the model
        // unchanged.
        selectedItem = (PrintElementItem) obj;
        // Sets the selected layers as PrintModels printElement.
        getPrintModel().setPrintElements(selectedItem.getLayers());
      }
    }

    /**
     * @see AbstractComboBoxModel#getSelectedItem()
     */
    public Object getSelectedItem() {
      // Null until the first PrintElementItem has been selected.
      if (selectedItem != null)
        return selectedItem;
      else
        return null;
    }

    /**
     * Gets the amount of items this PrintElementModel contains.
     * 
     * @return amount of items in PrintElementModel
     * 
     * @see AbstractComboBoxModel#getSize()
     */
    public int getSize() {
      return items.size();
    }

    public Object getElementAt(int index) {
      // An empty list yields null. An out-of-range index on a non-empty list still throws.
      if (items != null && !items.isEmpty()) {
        PrintElementItem next = items.get(index);
        if (next != null) {
          return next;
        }
      }
      return null;
    }

    /**
     * Appends to the end. The current selection and the print elements are left untouched.
     */
    public void addItem(PrintElementItem toAdd) {
      if (items != null) {
        items.add(toAdd);
      }
    }
  }

  // CONSTRUCTION

  /**
   * Creates the "Elements" group.
   * 
   * @param printModel
   *          the model used for the print dialog
   */
  @CallOnEDT
  public PrintElementSelection(DialogModel printModel) {
    super(printModel);
    updateComponents();
  }

  // GETTER AND SETTER

  /**
   * @return the "Elements" label
   */
  @CallOnEDT
  public Component getElementsLabel() {
    TGASwingUtil.ensureEventDispatchThread();
    if (elementsLabel == null) {
      String text = PrintDialog.BUNDLE.getString("Elements");
      elementsLabel = new PrintDialogJLabel(text);
    }
    return elementsLabel;
  }

  /**
   * @return the dropdown menu for the print elements
   */
  @CallOnEDT
  public PrintDialogJComboBox getPrintElementComboBox() {
    TGASwingUtil.ensureEventDispatchThread();
    if (elementsComboBox == null) {
      elementsComboBox = new PrintDialogJComboBox();
      // Each call of getElementsModel builds a new model, but the lazy check means this runs once.
      elementsComboBox.setModel(getElementsModel());
    }
    return elementsComboBox;
  }

  /**
   * @return an instance of the PrintElementModel
   */
  private PrintElementModel getElementsModel() {
    // The model is bound to the selected-layers property of the dialog model.
    final String[] dependies = new String[1];
    dependies[0] = "PrintElement-SelectedLayers";
    return new PrintElementModel(getPrintModel(), dependies);
  }
}
