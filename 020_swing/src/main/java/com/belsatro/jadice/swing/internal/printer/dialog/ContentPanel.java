package com.belsatro.jadice.swing.internal.printer.dialog;

import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.panel.AdjustmentPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.panel.PageFormatPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.panel.PreviewPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.panel.PrintElementsPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.panel.PrinterPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.panel.RangePanel;
import com.belsatro.jadice.swing.internal.printer.dialog.panel.SidesPanel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Displays the {@link ContentPanel} components of the {@link PrintDialog}.
 */
public final class ContentPanel extends AbstractPrintDialogJPanel {

  /**
   * Grid of sub panels: row 0 holds printer (columns 0-1) and preview (column 2, rows 0-1). Row 1
   * holds page format and sides. Row 2 holds adjustment, range and print elements.
   */
  private static final long serialVersionUID = 1L;
  private PrinterPanel printerPanel;
  private PreviewPanel previewPanel;
  private PageFormatPanel pageFormatPanel;
  private SidesPanel sidesPanel;
  private RangePanel rangePanel;
  private PrintElementsPanel printElementsPanel;
  private AdjustmentPanel adjustmentPanel;

  /**
   * Creates a new {@link ContentPanel} for the given {@link DialogModel}.
   * 
   * @param printModel
   *          {@link DialogModel}
   */
  @CallOnEDT
  public ContentPanel(final DialogModel printModel) {
    super(printModel);
    initializeComponents();
  }

  /**
   * Creates and lays out the sub panels.
   */
  private void initializeComponents() {
    setLayout(new GridBagLayout());

    // Every sub panel is created before any is added. All of them share the same DialogModel.
    createComponents();
    addComponents();
  }

  /**
   * Creates the sub panels.
   */
  private void createComponents() {
    printerPanel = new PrinterPanel(printModel);
    previewPanel = new PreviewPanel(printModel);
    pageFormatPanel = new PageFormatPanel(printModel);
    sidesPanel = new SidesPanel(printModel);
    rangePanel = new RangePanel(printModel);
    printElementsPanel = new PrintElementsPanel(printModel);
    adjustmentPanel = new AdjustmentPanel(printModel);
  }

  /**
   * Adds the sub panels to this panel.
   */
  private void addComponents() {
    // Positions come from each panel's constraints, not from this add order.
    add(printerPanel, getPrinterPanelConstraints());
    add(previewPanel, getPreviewPanelConstraints());
    add(pageFormatPanel, getPageFormatPanelConstraints());
    add(sidesPanel, getSidesPanelConstraints());
    add(rangePanel, getRangePanelConstraints());
    add(printElementsPanel, getPrintElementsPanelConstraints());
    add(adjustmentPanel, getAdjustmentPanelConstraints());
  }

  /**
   * Returns the {@link GridBagConstraints} for the {@link #printerPanel}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getPrinterPanelConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    // Spans columns 0 and 1, above the page format and sides panels.
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.BOTH;
    // Every panel has weightx 0. GridBagLayout then gives spare width to the margins around the
    // grid, not to any column.
    constraints.weightx = 0.0;

    return constraints;
  }

  /**
   * Returns the {@link GridBagConstraints} for the {@link #previewPanel}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getPreviewPanelConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 0;
    // Spans rows 0 and 1, so column 2 of row 1 is taken. The print elements panel sits below it in
    // row 2.
    constraints.gridheight = 2;
    // BOTH stretches each panel to fill its cell. Panels in one column therefore share a width,
    // and panels in one row share a height.
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 0.0;

    return constraints;
  }

  /**
   * Returns the {@link GridBagConstraints} for the {@link #pageFormatPanel}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getPageFormatPanelConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 0.0;
    constraints.fill = GridBagConstraints.BOTH;

    return constraints;
  }

  /**
   * Returns the {@link GridBagConstraints} for the {@link #sidesPanel}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getSidesPanelConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.weightx = 0.0;
    constraints.fill = GridBagConstraints.BOTH;

    return constraints;
  }

  /**
   * Returns the {@link GridBagConstraints} for the {@link #rangePanel}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getRangePanelConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 2;
    constraints.weightx = 0.0;
    constraints.fill = GridBagConstraints.BOTH;

    return constraints;
  }
  
  /**
   * Returns the {@link GridBagConstraints} for the {@link #printElementsPanel}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getPrintElementsPanelConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 2;
    constraints.weightx = 0.0;
    constraints.fill = GridBagConstraints.BOTH;

    return constraints;
  }
  
  /**
   * Returns the {@link GridBagConstraints} for the {@link #adjustmentPanel}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getAdjustmentPanelConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.weightx = 0.0;
    constraints.fill = GridBagConstraints.BOTH;

    return constraints;
  }

  /**
   * Returns the title of this panel.
   * @return always null
   */
  @Override
  @CallableOffEDT
  public String getTitleProperty() {
    return null;
  }

}
