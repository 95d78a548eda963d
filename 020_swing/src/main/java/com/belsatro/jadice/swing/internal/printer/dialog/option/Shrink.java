package com.belsatro.jadice.swing.internal.printer.dialog.option;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;

/**
 * Shrink the output if the output is bigger than the page.
 * 
 */
public class Shrink extends FittingOption {

	public Shrink(final String property, final String default_) {
		super(property, default_);
	}

	/**
	 * Clears the enlarge flag, so output smaller than the page keeps its size.
	 */
	@Override
	public void doUpdate(final DialogModel printer) {
		printer.setFitEnlargeSelected(false);
		printer.setFitShrinkSelected(true);
	}

}
