package com.belsatro.jadice.swing.internal.printer.dialog.panel;

import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogTitledBorder;
import com.belsatro.jadice.swing.internal.printer.dialog.group.PrintRangeSelection;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Radio buttons for current page, all pages and a range, plus the range field. Rows come from a
 * running index, so the current-page option can be left out without gaps.
 */
public class RangePanel extends AbstractPrintDialogJPanel {
  private static final long serialVersionUID = 1l;

  private static final String PANEL_TITLE_PROPERTY = "Range";

  private PrintRangeSelection rangeSelectionGroup;

  /**
   * Standard constructor for the range panel.
   * 
   * @param printModel
   *          associated print model.
   */
  @CallOnEDT
  public RangePanel(final DialogModel printModel) {
    super(printModel);
    initializeComponents();
  }

  /**
   * Accessor for the print range selection group.
   * 
   * @return print range selection group.
   */
  @CallOnEDT
  public PrintRangeSelection getPrintRangeSelectionGroup() {
    TGASwingUtil.ensureEventDispatchThread();

    if (this.rangeSelectionGroup == null) {
      this.rangeSelectionGroup = new PrintRangeSelection(printModel);
    }

    return this.rangeSelectionGroup;
  }

  @Override
  @CallOnEDT
  public void printModelChanged(final DialogModelEvent event) {
    TGASwingUtil.ensureEventDispatchThread();
    // Reads the field directly. It relies on addComponents having created the group during
    // construction.
    this.rangeSelectionGroup.printModelChanged(event);
  }

  /**
   * Initializes the components for the range panel.
   */
  protected void initializeComponents() {
    setLayout(new GridBagLayout());
    setBorder(new PrintDialogTitledBorder(PrintDialog.BUNDLE.getString(PANEL_TITLE_PROPERTY)));

    addComponents();
  }

  /**
   * Add the components to this panel.
   */
  private void addComponents() {
    int index = 0;

    // With zero pages the last index is -1, so no current index qualifies and the current-page
    // button is omitted.
    PrintJobConfiguration printJobConfiguration = printModel.getCfg();
    // Last page index is number of source pages-1 
    int lastPageIndex = printJobConfiguration.getSourcePages().size() - 1;
    
    // add the print current configuration if current page index is a valid page
    if (Numbers.isWithin(printJobConfiguration
      .getCurrentPageIndex(),0, lastPageIndex)){
      
      add(getPrintRangeSelectionGroup().getPrintCurrentRadioButton(),
          getPrintCurrentButtonConstraints(index));
  
      // Rows with the current page: current 0, all 1, range and comment 2, field 3. Without it:
      // all 0, range 1, field 2.
      index++;
    }

    add(getPrintRangeSelectionGroup().getPrintAllRadioButton(),
        getPrintAllButtonConstraints(index++));

    // The range button and its comment share one row; index moves on only after the comment, so
    // the field gets the next row.
    add(getPrintRangeSelectionGroup().getPrintRangeRadioButton(),
        getPrintRangeButtonConstraints(index));

    add(getPrintRangeSelectionGroup().getPrintRangeCommentLabel(),
        getPrintRangeCommentConstraints(index++));

    add(getPrintRangeSelectionGroup().getPrintRangeField(),
        getPrintRangeTextFieldConstraints(index));
  }

  @Override
  @CallableOffEDT
  public String getTitleProperty() {
    return PANEL_TITLE_PROPERTY;
  }

  /**
   * Constraints for the print current button.
   * 
   * @param y
   *          grid bag constraints position.
   * @return grid bag constraints.
   */
  private GridBagConstraints getPrintCurrentButtonConstraints(int y) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = y;
    // Spans both columns so its width is not bound by column 0, which is sized by the range
    // button.
    constraints.gridwidth = 2;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    return constraints;
  }

  /**
   * Constraints for the print all button.
   * 
   * @param y
   *          grid bag constraints position.
   * @return grid bag constraints.
   */
  private GridBagConstraints getPrintAllButtonConstraints(int y) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = y;
    constraints.gridwidth = 2;
    constraints.anchor = GridBagConstraints.NORTHWEST;

    return constraints;
  }

  /**
   * Constraints for the print range button
   * 
   * @param y
   *          grid bag constraints position.
   * @return grid bag constraints.
   */
  private GridBagConstraints getPrintRangeButtonConstraints(int y) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = y;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    return constraints;
  }

  /**
   * Constraints for the print range comment label
   * 
   * @param y
   *          grid bag constraints position.
   * @return grid bag constraints.
   */
  private GridBagConstraints getPrintRangeCommentConstraints(int y) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = y;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // A new GridBagConstraints carries its own Insets, so changing left here affects no other
    // constraints.
    constraints.insets.left = 10;
    return constraints;
  }

  /**
   * Constraints for the print range text field
   * 
   * @param y
   *          grid bag constraints position.
   * @return grid bag constraints.
   */
  private GridBagConstraints getPrintRangeTextFieldConstraints(int y) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = y;
    constraints.gridwidth = 2;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // Indented 20 px under the range button, spanning both columns and taking the extra width.
    constraints.insets.left = 20;
    return constraints;
  }
}
