/*
 * Builds the print dialog's elements panel: a GridBagLayout panel with a localized titled border
 * that shows a label and combo box from a PrintElementSelection group for choosing what to print.
 * An empty spacer label below them takes all the extra height, which keeps the selector at the
 * top. The group is created lazily from the shared print model, and components are added during
 * construction.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.panel;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogTitledBorder;
import com.belsatro.jadice.swing.internal.printer.dialog.group.PrintElementSelection;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

public class PrintElementsPanel extends AbstractPrintDialogJPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until getElementsGroup first runs.
	 */
	private PrintElementSelection elementsGroup;

	private static final String PANEL_TITLE_PROPERTY = "Elements.Title"; //$NON-NLS-1$

	/**
	 * Builds Swing components, so it belongs on the event dispatch thread, after super has stored
	 * the model.
	 */
	@CallOnEDT
	public PrintElementsPanel(final DialogModel printer) {
		super(printer);
		initializeComponents();
	}

	/**
	 * Private here, unlike the protected initializeComponents in the other panels, so subclasses
	 * cannot replace this setup.
	 */
	private void initializeComponents() {
		// create layout
		setLayout(new GridBagLayout());

		// Uses the "Elements.Title" key, the same one getTitleProperty returns.
		final String title = PrintDialog.BUNDLE.getString(PANEL_TITLE_PROPERTY);
		setBorder(new PrintDialogTitledBorder(title));

		addComponents();
	}

	private void addComponents() {
		// add elements to select what to print
		add(getElementsGroup().getElementsLabel(), getElementsLabelConstraints());
		// The label and combo box share row 1. Rows 0 and 2 hold no components, so GridBagLayout
		// gives them no height.
		add(getElementsGroup().getPrintElementComboBox(), getElementsComboBoxConstraints());

		// The spacer must be added for the selector row to stay at the top when the panel is
		// taller than needed.
		add(getSpacerLabel(), getSpacerConstraints());
	}

	// /////////////////////////////////////////////////////////////////////////
	// getters for group fields
	// /////////////////////////////////////////////////////////////////////////

	private PrintElementSelection getElementsGroup() {
		// The first call creates the group from printModel, and later calls return it, so both
		// components come from one group.
		if (elementsGroup == null) {
			elementsGroup = new PrintElementSelection(printModel);
		}
		return elementsGroup;
	}

	/**
	 * Returns a new label on each call and is called only once, from addComponents.
	 */
	private JLabel getSpacerLabel() {
		return new JLabel();
	}

	// /////////////////////////////////////////////////////////////////////////
	// layout methods
	// /////////////////////////////////////////////////////////////////////////

	// First option

	// label
	private GridBagConstraints getElementsLabelConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// 5 px top and bottom and 4 px left and right around the label in column 0.
		gridBagConstraints.insets = new Insets(5, 4, 5, 4);
		return gridBagConstraints;
	}

	// combobox
	private GridBagConstraints getElementsComboBoxConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		// Column 1 takes all the extra width, and HORIZONTAL fill stretches the combo box across
		// it.
		gridBagConstraints.weightx = 1D;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		return gridBagConstraints;
	}

	// ///////////////////////////////////////////////////
	// Spacer
	private GridBagConstraints getSpacerConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		// The only vertical weight in the panel, so all the extra height goes to row 3 and the
		// selector row stays at the top.
		gridBagConstraints.weighty = 1D;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		return gridBagConstraints;
	}

	// /////////////////////////////////////////////////////////////////////////
	// localization code
	// /////////////////////////////////////////////////////////////////////////

	// return the title resource key for the elements panel
	@Override
	@CallableOffEDT
	public String getTitleProperty() {
		// Returns the resource key, not the text, which is why it may be called off the event
		// dispatch thread.
		return PANEL_TITLE_PROPERTY;
	}

}
