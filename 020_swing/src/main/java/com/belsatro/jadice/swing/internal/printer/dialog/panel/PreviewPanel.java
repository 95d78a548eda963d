/*
 * Builds the print dialog's preview panel: a GridBagLayout panel with a localized titled border.
 * The print preview fills row 0, the document page-number label fills row 1, and the six
 * navigation controls fill row 2, one per column 0 to 5. Groups are created lazily from the shared
 * print model. The navigation group is constructed with the same PrintPreview the panel shows, so
 * its buttons work on the visible preview. Components are added during construction, which is
 * meant for the event dispatch thread.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.panel;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogTitledBorder;
import com.belsatro.jadice.swing.internal.printer.dialog.group.DocumentPageNumber;
import com.belsatro.jadice.swing.internal.printer.dialog.group.PreviewNavigation;
import com.belsatro.jadice.swing.internal.printer.dialog.group.PrintPreview;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class PreviewPanel extends AbstractPrintDialogJPanel {

	private static final long serialVersionUID = 1L;
	private static final String PANEL_TITLE_PROPERTY = "Preview";
	/**
	 * Created once by getPrintPreview, which both the layout and the navigation group use.
	 */
	private PrintPreview preview;
	/**
	 * Holds the group, while getDocumentPageNumber hands out only the group's label.
	 */
	private DocumentPageNumber documentPageNumber;
	private PreviewNavigation navigationComponents;

	/**
	 * super stores the model that every lazy getter reads, so it must run before
	 * initializeComponents.
	 */
	@CallOnEDT
	public PreviewPanel(final DialogModel printer) {
		super(printer);
		initializeComponents();
	}

	protected void initializeComponents() {
		// create layout
		setLayout(new GridBagLayout());

		// Looked up with the same "Preview" key that getTitleProperty returns.
		final String title = PrintDialog.BUNDLE.getString(PANEL_TITLE_PROPERTY);
		setBorder(new PrintDialogTitledBorder(title));

		// Called after setLayout, because GridBagLayout records each component's constraints when
		// it is added.
		addDefaultComponents();
	}

	private void addDefaultComponents() {
		// add print preview

		add(getPrintPreview(), getPrintPreviewConstraints());

		// Placed in the full-width row between the preview and the navigation controls.
		add(getDocumentPageNumber(), getDocumentPageNumberConstraints());

		// get preview navigation elements
		final PreviewNavigation navigator = getNavigationGroup();

		// The six controls fill columns 0 to 5 of row 2, matching the six-column span of the rows
		// above.
		add(navigator.getFirstPageButton(), getFirstButtonConstraints());
		add(navigator.getPreviousPageButton(), getPreviousButtonConstraints());
		add(navigator.getPageNumberField(), getPageNumerFieldConstraints());
		add(navigator.getAmountOfPagesLabel(), getAmountOfPagesLabelConstraints());
		add(navigator.getNextPageButton(), getNextButtonConstraints());
		add(navigator.getLastPageButton(), getLastButtonConstraints());

	}

	// /////////////////////////////////////////////////////////////////////////
	// localization code
	// /////////////////////////////////////////////////////////////////////////

	// return the title resource key for the preview panel
	@Override
	@CallableOffEDT
	public String getTitleProperty() {
		return PANEL_TITLE_PROPERTY;
	}

	protected PrintPreview getPrintPreview() {
		if (preview == null) {
			// Receives this panel as well as the model.
			preview = new PrintPreview(this, printModel);
		}
		return preview;
	}

	/**
	 * The first call creates the group, and every call returns that group's label rather than the
	 * group itself.
	 */
	protected PrintDialogJLabel getDocumentPageNumber() {
		if (documentPageNumber == null) {
			documentPageNumber = new DocumentPageNumber(printModel);
		}
		return documentPageNumber.getDocumentPageNumber();
	}

	protected PreviewNavigation getNavigationGroup() {
		if (navigationComponents == null) {
			// Calls getPrintPreview so the navigation group and the added preview are the same
			// object, even if the navigation group is requested first.
			navigationComponents = new PreviewNavigation(getPrintModel(), getPrintPreview());
		}
		return navigationComponents;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Layout methods
	// /////////////////////////////////////////////////////////////////////////

	// print preview
	private GridBagConstraints getPrintPreviewConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// Spans all six navigation columns. It has no fill or weight, so the preview keeps its
		// preferred size and is centred.
		gridBagConstraints.gridwidth = 6;
		gridBagConstraints.insets.left = 5;
		return gridBagConstraints;
	}

	private GridBagConstraints getDocumentPageNumberConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 6;
		// A weightx of 1.0 with a six-column span spreads the row's extra width, and the label
		// stays centred by default.
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		return gridBagConstraints;
	}

	// /////////////////////////////////////////////////////////////////////////
	// navigation
	// common constraints of the navigation row
	private GridBagConstraints getBasicPageButtonConstraints() {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 2;
		return gridBagConstraints;
	}

	// first page
	private GridBagConstraints getFirstButtonConstraints() {
		final GridBagConstraints gridBagConstraints = getBasicPageButtonConstraints();
		gridBagConstraints.gridx = 0;
		return gridBagConstraints;
	}

	// previous page
	private GridBagConstraints getPreviousButtonConstraints() {
		final GridBagConstraints gridBagConstraints = getBasicPageButtonConstraints();
		gridBagConstraints.gridx = 1;
		return gridBagConstraints;
	}

	// page number field
	private GridBagConstraints getPageNumerFieldConstraints() {
		// Builds its own constraints instead of using the shared base, so it can have weight and
		// fill. With weightx 0.5 and HORIZONTAL fill, the field is the stretchable cell of the
		// row, with 5 px on each side.
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.weightx = 0.5D;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets.left = 5;
		gridBagConstraints.insets.right = 5;
		return gridBagConstraints;
	}

	// total number of pages label
	private GridBagConstraints getAmountOfPagesLabelConstraints() {
		final GridBagConstraints gridBagConstraints = getBasicPageButtonConstraints();
		gridBagConstraints.gridx = 3;
		// A 5 px right inset separates the page count from the next-page button, and the WEST
		// anchor keeps it next to the field.
		gridBagConstraints.insets.right = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		return gridBagConstraints;
	}

	// next page
	private GridBagConstraints getNextButtonConstraints() {
		final GridBagConstraints gridBagConstraints = getBasicPageButtonConstraints();
		gridBagConstraints.gridx = 4;
		return gridBagConstraints;
	}

	// last page
	private GridBagConstraints getLastButtonConstraints() {
		final GridBagConstraints gridBagConstraints = getBasicPageButtonConstraints();
		// Column 5 is the last cell, matching the six-column span of the preview and page-number
		// rows.
		gridBagConstraints.gridx = 5;
		return gridBagConstraints;
	}

}
