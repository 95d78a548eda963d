/*
 * Builds the print dialog's adjustment panel: a GridBagLayout panel with a localized titled border
 * that holds the alignment group's label, paper and page-format icon and button pairs and
 * border-customization label, followed by the fitting group's label, combo box and rotation check
 * box. The constructor sets the layout and border, then adds each component with constraints from
 * its own private method. The two groups are created lazily from the shared print model on first
 * request, so every component comes from one Alignment and one Fitting instance.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.panel;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogTitledBorder;
import com.belsatro.jadice.swing.internal.printer.dialog.group.Alignment;
import com.belsatro.jadice.swing.internal.printer.dialog.group.Fitting;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Grid layout: column 0 holds labels, column 1 icons and the fitting controls, and column 2 the
 * buttons. Rows 0 to 2 belong to alignment and rows 3 and 4 to fitting.
 */
public class AdjustmentPanel extends AbstractPrintDialogJPanel {
	private static final String PANEL_TITLE_PROPERTY = "Adjust"; //$NON-NLS-1$
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until getAlignmentGroup first runs, so code should go through the getter rather
	 * than read the field.
	 */
	private Alignment alignmentGroup;
	private Fitting fittingGroup;

	/**
	 * Components are built and added during construction, so the panel must be created on the
	 * event dispatch thread. super must run first because the groups read printModel.
	 */
	@CallOnEDT
	public AdjustmentPanel(final DialogModel printer) {
		super(printer);
		initializeComponents();
	}

	/**
	 * The layout must be set before addComponents. GridBagLayout registers each component's
	 * constraints when it is added, so switching the layout afterwards would lose them.
	 */
	protected void initializeComponents() {
		setLayout(new GridBagLayout());
		// The title is looked up with the same "Adjust" key that getTitleProperty returns.
		setBorder(new PrintDialogTitledBorder(PrintDialog.BUNDLE.getString(PANEL_TITLE_PROPERTY)));
		addComponents();
	}

	private void addComponents() {
		add(getAlignmentGroup().getAlignmentLabel(), getAlignmentLabelConstraints());
		add(getAlignmentGroup().getPaperIconLabel(), getPaperIconConstraints());
		add(getAlignmentGroup().getPaperButton(), getPaperButtonConstraints());
		add(getAlignmentGroup().getPageFormatIconLabel(), getPageFormatIconConstraints());
		add(getAlignmentGroup().getPageFormatButton(), getPageFormatButtonConstraints());
		// Unlike the other group getters, this one receives the panel itself.
		add(getAlignmentGroup().getBorderCustomizationLabel(this), getBorderCustomizationConstraints());
		add(getFittingGroup().getFittingLabel(), getFittingLabelConstraints());
		add(getFittingGroup().getFittingComboBox(), getFittingComboBoxConstraints());
		add(getFittingGroup().getRotationCheckBox(), getRotationCheckBoxConstraints());
	}

	/**
	 * The first call creates the group from printModel, and later calls return that same instance.
	 */
	protected Alignment getAlignmentGroup() {
		if (alignmentGroup == null) {
			alignmentGroup = new Alignment(printModel);
		}
		return alignmentGroup;
	}

	protected Fitting getFittingGroup() {
		if (fittingGroup == null) {
			fittingGroup = new Fitting(printModel);
		}
		return fittingGroup;
	}

	/**
	 * Row 0, column 0, with 4 px of padding on every side. The fitting label in row 3 uses the
	 * same padding, so both labels line up.
	 */
	private GridBagConstraints getAlignmentLabelConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		return gridBagConstraints;
	}

	private GridBagConstraints getPaperIconConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	/**
	 * A weightx of 1.0 gives the extra horizontal width to column 2, and the WEST anchor keeps the
	 * button at the left of that space.
	 */
	private GridBagConstraints getPaperButtonConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	private GridBagConstraints getPageFormatIconConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	private GridBagConstraints getPageFormatButtonConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	/**
	 * Each new GridBagConstraints has its own zero Insets, so setting single fields changes only
	 * this constraint. The left inset of 22 indents the label under the buttons in column 2.
	 */
	private Object getBorderCustomizationConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets.left = 22;
		gridBagConstraints.insets.bottom = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	private GridBagConstraints getFittingLabelConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	/**
	 * A gridwidth of 2 spans columns 1 and 2, and HORIZONTAL fill stretches the combo box across
	 * both columns.
	 */
	private GridBagConstraints getFittingComboBoxConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		return gridBagConstraints;
	}

	/**
	 * Spans the same two columns as the combo box but has no fill, so the check box keeps its
	 * preferred width.
	 */
	private GridBagConstraints getRotationCheckBoxConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	/**
	 * Returns the resource key, not the localized text. It only reads a constant, which is why it
	 * may be called off the event dispatch thread.
	 */
	@Override
	@CallableOffEDT
	public String getTitleProperty() {
		return PANEL_TITLE_PROPERTY;
	}
}
