/*
 * Fitting option that, when chosen, selects both enlarging and shrinking in the dialog model, so
 * output is scaled to the page either way.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.option;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;

/**
 * Always fit the output to the page size.
 * 
 */
public class AlwaysFit extends FittingOption {

	public AlwaysFit(final String property, final String default_) {
		super(property, default_);
	}

	@Override
	public void doUpdate(final DialogModel printer) {
		printer.setFitEnlargeSelected(true);
		printer.setFitShrinkSelected(true);
	}

}
