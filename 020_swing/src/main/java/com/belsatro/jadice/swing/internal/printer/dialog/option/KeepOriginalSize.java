package com.belsatro.jadice.swing.internal.printer.dialog.option;

import com.belsatro.jadice.swing.internal.printer.model.DialogModel;

/**
 * Keep the rendered size of the output regardless of the media size.
 * 
 */
public class KeepOriginalSize extends FittingOption {

	public KeepOriginalSize(final String property, final String default_) {
		super(property, default_);
	}

	/**
	 * Clears both flags, so the output is neither enlarged nor shrunk to the media.
	 */
	@Override
	public void doUpdate(final DialogModel printer) {
		printer.setFitEnlargeSelected(false);
		printer.setFitShrinkSelected(false);
	}

}
