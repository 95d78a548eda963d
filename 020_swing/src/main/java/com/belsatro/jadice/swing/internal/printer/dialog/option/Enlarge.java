package com.belsatro.jadice.swing.internal.printer.dialog.option;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;

/**
 * Only enlarge the output if the output is smaller than the page.
 * 
 */
public class Enlarge extends FittingOption {

	public Enlarge(final String property, final String default_) {
		super(property, default_);
	}

	/**
	 * Clears the shrink flag explicitly, so a previously selected shrinking option does not carry
	 * over.
	 */
	@Override
	public void doUpdate(final DialogModel printer) {
		printer.setFitEnlargeSelected(true);
		printer.setFitShrinkSelected(false);
	}

}
