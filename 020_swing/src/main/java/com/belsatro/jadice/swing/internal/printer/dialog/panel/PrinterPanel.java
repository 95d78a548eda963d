/*
 * Builds the printer section of the print dialog: a titled GridBagLayout panel showing printer
 * choice, printer state and queued-job count, location, media tray and number of copies. Each
 * label and control comes from a group object created lazily from the shared dialog model, and
 * small private methods supply the grid constraints for each cell. The panel also listens for
 * "MaySubmit" and vetoes submission when file output is requested but no usable file is set,
 * opening a file chooser first.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.panel;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.PrintOutputFileChooser;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogTitledBorder;
import com.belsatro.jadice.swing.internal.printer.dialog.group.Copies;
import com.belsatro.jadice.swing.internal.printer.dialog.group.MediaTraySelection;
import com.belsatro.jadice.swing.internal.printer.dialog.group.PrinterLocation;
import com.belsatro.jadice.swing.internal.printer.dialog.group.PrinterSelection;
import com.belsatro.jadice.swing.internal.printer.dialog.group.PrinterState;
import com.belsatro.jadice.swing.internal.printer.dialog.group.QueuedJobsCount;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyVetoException;
import java.io.File;

public class PrinterPanel extends AbstractPrintDialogJPanel {

  /**
   * Several constraints share this one Insets instance. GridBagLayout stores clones of the
   * constraints it receives, and cloning copies the insets, so the cells are not coupled.
   */
  private static final Insets DEFAULT_INSETS = new Insets(4, 4, 4, 4);

  private static final long serialVersionUID = 1l;
  /**
   * This is the resource bundle key for the border title. getTitleProperty returns it, and it is
   * looked up in PrintDialog.BUNDLE.
   */
  private static final String PANEL_TITLE_PROPERTY = "Printer";

  /**
   * Each group is created on first use from the constructor's model; initializeComponents calls
   * every getter, so all six groups exist after construction.
   */
  private PrinterSelection printerSelectionGroup;
  private PrinterState printerStateGroup;
  private QueuedJobsCount printerJobGroup;
  private PrinterLocation printerLocationGroup;
  private MediaTraySelection mediaTrayGroup;
  private Copies copiesGroup;

  /**
   * One mutable constraints object is reused for every label in column 0; each label getter
   * overwrites its gridy before returning it.
   */
  private GridBagConstraints defaultLabelConstraints;

  /**
   * Initializes the printer panel
   * 
   * @param printModel
   */
  @CallOnEDT
  public PrinterPanel(final DialogModel printModel) {
    // initializeComponents follows super(printModel) because the group getters build their groups
    // from printModel.
    super(printModel);

    initializeComponents();
    printModel.addPrintModelListener("MaySubmit", this);
  }

  /**
   * Accessor for the printer selection group.
   * 
   * @return printer selection group.
   */
  protected PrinterSelection getPrinterSelectionGroup() {
    // Repeated calls return the same instance. This matters because initializeComponents calls the
    // getter twice, once for the label and once for the combo box of the same group.
    if (this.printerSelectionGroup == null) {
      this.printerSelectionGroup = new PrinterSelection(printModel);
    }

    return this.printerSelectionGroup;
  }

  /**
   * Accessor for the printer state group.
   * 
   * @return printer state group.
   */
  protected PrinterState getPrinterStateGroup() {
    if (this.printerStateGroup == null) {
      this.printerStateGroup = new PrinterState(printModel);
    }

    return this.printerStateGroup;
  }

  /**
   * Accessor for the queued jobs count group.
   * 
   * @return queued jobs count group.
   */
  protected QueuedJobsCount getPrinterJobGroup() {
    if (this.printerJobGroup == null) {
      this.printerJobGroup = new QueuedJobsCount(printModel);
    }

    return this.printerJobGroup;
  }

  /**
   * Accessor for the printer location group.
   * 
   * @return printer location group.
   */
  protected PrinterLocation getPrinterLocationGroup() {
    if (this.printerLocationGroup == null) {
      this.printerLocationGroup = new PrinterLocation(printModel);
    }
    return this.printerLocationGroup;
  }

  /**
   * Accessor for the media tray selection group.
   * 
   * @return media tray selection group.
   */
  protected MediaTraySelection getMediaTrayGroup() {
    if (this.mediaTrayGroup == null) {
      this.mediaTrayGroup = new MediaTraySelection(printModel);
    }

    return this.mediaTrayGroup;
  }

  /**
   * Accessor for the copies group.
   * 
   * @return copies group.
   */
  protected Copies getCopiesGroup() {
    if (this.copiesGroup == null) {
      this.copiesGroup = new Copies(printModel);
    }

    return this.copiesGroup;
  }

  /**
   * Initializes the components for this printer panel.
   */
  protected void initializeComponents() {
    // Rows are: 0 printer, 1 state plus job count in columns 3 and 4, 2 location, 3 media tray, 4
    // copies. Labels sit in column 0 and controls start in column 1.
    setLayout(new GridBagLayout());
    setBorder(new PrintDialogTitledBorder(PrintDialog.BUNDLE
        .getString(getTitleProperty())));

    // printer selection

    add(getPrinterSelectionGroup().getPrinterServiceLabel(),
        getPrinterLabelConstraints());

    add(getPrinterSelectionGroup().getPrinterServiceComboBox(),
        getPrinterComboBoxConstraints());

    // state info

    add(getPrinterStateGroup().getPrinterStateLabel(), getStateLabelConstraints());

    // The state info constraints leave gridy at RELATIVE, so GridBagLayout puts the cell in the
    // first free row of columns 1 and 2. That is row 1, below the combo box that spans columns 1
    // to 4 in row 0.
    add(getPrinterStateGroup().getPrinterStateInfo(), getStateInfoConstraints());

    add(getPrinterJobGroup().getJobCountLabel(), getJobCountLabelConstraints());

    add(getPrinterJobGroup().getJobCountInfo(), getJobCountInfoConstraints());

    // location

    add(getPrinterLocationGroup().getLocationLabel(),
        getLocationLabelConstraints());

    add(getPrinterLocationGroup().getLocationInfo(),
        getLocationInfoConstraints());

    // media tray selection

    add(getMediaTrayGroup().getMediaTrayLabel(),
        getMediaTrayLabelConstraints());

    add(getMediaTrayGroup().getMediaTrayComboBox(),
        getMediaTrayComboBoxConstraints());

    // copies

    add(getCopiesGroup().getCopiesLabel(), getCopiesLabelConstraints());

    add(getCopiesGroup().getCopiesSpinner(), getCopiesSpinnerConstraints());
  }

  @Override
  public void maySubmit(final DialogModelEvent event)
    throws PropertyVetoException {
    // The check applies only when the model both supports and requests a print destination;
    // otherwise this method never vetoes.
    if (printModel.isPrintDestinationSupported()
        && printModel.isPrintDestinationRequested()) {

      File printFile = printModel.getPrintDestination();
      // A missing file or a directory opens the chooser, parented to this panel, and its result is
      // stored in the model even when it is null.
      if (printFile == null || printFile.isDirectory()) {
        printFile = PrintOutputFileChooser.select(PrinterPanel.this);
        printModel.setPrintDestination(printFile);
      }

      // The destination is checked again after the chooser. If it is still null or a directory,
      // the veto exception carrying the event is thrown. For example, with a directory as
      // destination and no file chosen, submission is vetoed.
      if (printFile == null || printFile.isDirectory()) {
        throw new PropertyVetoException(
          "No valid print destination selected.", event);
      }
    }
  }

  @Override
  @CallableOffEDT
  public String getTitleProperty() {
    return PANEL_TITLE_PROPERTY;
  }

  /**
   * Accessor for default labels.
   * 
   * @return default grid bag label constraints.
   */
  private GridBagConstraints getDefaultLabelConstraints() {

    // The object is created once with column 0, west anchor and the default insets; only gridy
    // changes between uses. Reusing it works because GridBagLayout clones constraints at each add,
    // so each label must be added before the next label getter overwrites gridy.
    if (this.defaultLabelConstraints == null) {
      this.defaultLabelConstraints = new GridBagConstraints();
      this.defaultLabelConstraints.gridx = 0;
      this.defaultLabelConstraints.anchor = GridBagConstraints.WEST;
      this.defaultLabelConstraints.insets = DEFAULT_INSETS;
    }

    return this.defaultLabelConstraints;
  }

  private GridBagConstraints getPrinterLabelConstraints() {
    getDefaultLabelConstraints().gridy = 0;
    return getDefaultLabelConstraints();
  }

  /**
   * The combo box spans columns 1 to 4 and stretches horizontally across them.
   */
  private GridBagConstraints getPrinterComboBoxConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 0;
    constraints.gridwidth = 4;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(1, 3, 1, 3);

    return constraints;
  }

  private GridBagConstraints getStateLabelConstraints() {
    getDefaultLabelConstraints().gridy = 1;
    return getDefaultLabelConstraints();
  }

  /**
   * weightx 1 makes this cell's columns absorb extra horizontal width, which pushes the job count
   * label and value in columns 3 and 4 to the right.
   */
  private GridBagConstraints getStateInfoConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridwidth = 2;
    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = DEFAULT_INSETS;

    return constraints;
  }

  /**
   * The label has no insets, unlike the job count value beside it.
   */
  private GridBagConstraints getJobCountLabelConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 3;
    constraints.gridy = 1;
    constraints.anchor = GridBagConstraints.EAST;

    return constraints;
  }

  private GridBagConstraints getJobCountInfoConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 4;
    constraints.gridy = 1;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.insets = DEFAULT_INSETS;

    return constraints;
  }

  private GridBagConstraints getLocationLabelConstraints() {
    getDefaultLabelConstraints().gridy = 2;
    return getDefaultLabelConstraints();
  }

  private GridBagConstraints getLocationInfoConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 2;
    constraints.gridwidth = 4;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = DEFAULT_INSETS;

    return constraints;
  }

  private GridBagConstraints getCopiesLabelConstraints() {
    getDefaultLabelConstraints().gridy = 4;
    return getDefaultLabelConstraints();
  }

  private GridBagConstraints getCopiesSpinnerConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 4;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = DEFAULT_INSETS;

    return constraints;
  }

  /**
   * Media tray is row 3 and copies is row 4, matching the add order in initializeComponents. Rows
   * are set separately in the label getter and the control getter, so moving a row means editing
   * both.
   */
  private GridBagConstraints getMediaTrayLabelConstraints() {
    getDefaultLabelConstraints().gridy = 3;
    return getDefaultLabelConstraints();
  }

  /**
   * No anchor is set, so the default CENTER applies, but HORIZONTAL fill stretches the combo box
   * across its four columns anyway.
   */
  private GridBagConstraints getMediaTrayComboBoxConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 3;
    constraints.gridwidth = 4;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(1, 3, 1, 3);

    return constraints;
  }
}
