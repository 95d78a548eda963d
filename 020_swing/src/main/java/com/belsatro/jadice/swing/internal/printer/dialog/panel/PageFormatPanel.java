/*
 * Builds the print dialog's media panel: a GridBagLayout panel with a localized titled border. Row
 * 0 holds the media-size label and combo box, and rows 1 and 2 hold the orientation label and the
 * portrait and landscape icon and radio-button pairs. MediaSize and Orientation groups are created
 * lazily from the shared print model, and each supplies its own components. The constructor sets
 * the layout and border before adding the components, so their grid constraints take effect.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.panel;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogTitledBorder;
import com.belsatro.jadice.swing.internal.printer.dialog.group.MediaSize;
import com.belsatro.jadice.swing.internal.printer.dialog.group.Orientation;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class PageFormatPanel extends AbstractPrintDialogJPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until getMediaSizeGroup first runs, so code should use the getter.
	 */
	private MediaSize mediaSizeGroup;
	private Orientation orientationGroup;

	// panel that handles the size, orientation of the
	// printed document.

	private static final String PANEL_TITLE_PROPERTY = "Media";
	/**
	 * Shared by the media-size and orientation labels: 2 px on top and 4 px on the other sides, so
	 * both labels line up in column 0.
	 */
	private Insets defaultInsets = new Insets(2, 4, 4, 4);

	/**
	 * Builds and adds Swing components during construction, so it belongs on the event dispatch
	 * thread, after super has stored the model.
	 */
	@CallOnEDT
	public PageFormatPanel(final DialogModel printer) {
		super(printer);
		initializeComponents();
	}

	protected void initializeComponents() {
		// create layout
		setLayout(new GridBagLayout());

		// Looked up with the same "Media" key that getTitleProperty returns.
		final String title = PrintDialog.BUNDLE.getString(PANEL_TITLE_PROPERTY);
		setBorder(new PrintDialogTitledBorder(title));

		// Runs after setLayout, because GridBagLayout records each component's constraints at add
		// time.
		addDefaultComponents();

	}

	private void addDefaultComponents() {
		// create and add default groups:
		// 1. media elementGroup
		// 2. orientation elementGroup

		// add media size group elements
		add(getMediaSizeGroup().getMediaSizeLabel(), getMediaSizeLabelConstraints());
		// Spans columns 1 and 2, so it lines up with the icon and radio-button columns below.
		add(getMediaSizeGroup().getMediaSizeComboBox(), getMediaSizeComboBoxConstraints());

		// add orientation group elements
		add(getOrientationGroup().getOrientationLabel(), getOrientationLabelConstraints());
		// The portrait pair goes in row 1 beside the orientation label, and the landscape pair
		// goes in row 2 with column 0 left empty.
		add(getOrientationGroup().getPortraitIconLabel(), getPortraitIconLabelConstraints());
		add(getOrientationGroup().getPrintPortraitRadio(), getPortraitButtonConstraints());
		add(getOrientationGroup().getLandscapeIconLabel(), getLandscapeIconLabelConstraints());
		add(getOrientationGroup().getPrintLandscapeRadio(), getLandscapeButtonConstraints());
	}

	// /////////////////////////////////////////////////////////////////////////
	// getters for group fields
	// /////////////////////////////////////////////////////////////////////////

	protected MediaSize getMediaSizeGroup() {
		// The first call creates the group from printModel, and later calls return the same
		// instance.
		if (mediaSizeGroup == null) {
			mediaSizeGroup = new MediaSize(printModel);
		}
		return mediaSizeGroup;
	}

	protected Orientation getOrientationGroup() {
		// Created only once, which keeps a single Orientation group behind both radio buttons.
		if (orientationGroup == null) {
			orientationGroup = new Orientation(printModel);
		}
		return orientationGroup;
	}

	// /////////////////////////////////////////////////////////////////////////
	// layout methods
	// /////////////////////////////////////////////////////////////////////////

	// media size
	// label
	private GridBagConstraints getMediaSizeLabelConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// Assigns the shared defaultInsets object rather than a copy.
		gridBagConstraints.insets = defaultInsets;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	// combobox
	private GridBagConstraints getMediaSizeComboBoxConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.weightx = 1.0D;
		// Only the bottom inset is set, leaving 4 px of space between the combo box and the
		// orientation row.
		gridBagConstraints.insets.bottom = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// HORIZONTAL fill with weightx 1.0 lets the combo box grow with the panel across both
		// spanned columns.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		return gridBagConstraints;
	}

	// /////////////////////////////////////////////////////////////////////////
	// orientation
	// 1st column

	// label
	private GridBagConstraints getOrientationLabelConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = defaultInsets;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	// //////////

	// portrait

	// 2nd column
	private GridBagConstraints getPortraitIconLabelConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		// No anchor is set, so the icon is centred in column 1 and nudged 2 px from the left.
		gridBagConstraints.insets.left = 2;
		return gridBagConstraints;
	}

	// 3rd column
	private GridBagConstraints getPortraitButtonConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		// Gives the extra width to column 2, while the WEST anchor keeps the radio button at the
		// left.
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	// //////////

	// landscape

	// 2nd column
	private GridBagConstraints getLandscapeIconLabelConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		// Same placement as the portrait icon, one row lower.
		gridBagConstraints.insets.left = 2;
		return gridBagConstraints;
	}

	// 3rd column
	private GridBagConstraints getLandscapeButtonConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		// Like the portrait radio, it takes the extra width and sits at the left of it.
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	// /////////////////////////////////////////////////////////////////////////
	// localization code
	// /////////////////////////////////////////////////////////////////////////

	// return the title resource key for the media size panel
	@Override
	@CallableOffEDT
	public String getTitleProperty() {
		// Returns the key only, which is why it may be called off the event dispatch thread.
		return PANEL_TITLE_PROPERTY;
	}

}
