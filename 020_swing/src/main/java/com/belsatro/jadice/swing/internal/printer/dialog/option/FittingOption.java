package com.belsatro.jadice.swing.internal.printer.dialog.option;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;

/**
 * Convenience superclass for fitting options.
 * 
 */
public abstract class FittingOption {

	/**
	 * Key into PrintDialog.BUNDLE; defaultValue is the name used when the bundle has no such key.
	 */
	private final String resourceName;
	private final String defaultValue;

	public FittingOption(final String property, final String default_) {
		resourceName = property;
		defaultValue = default_;
	}

	/**
	 * @return the name of the fitting option.
	 */
	public String getName() {
		return (PrintDialog.BUNDLE.hasResource(resourceName)) ? PrintDialog.BUNDLE.getString(resourceName) : defaultValue;
	}

	/**
	 * Perform any adjustment to the {@link DialogModel} that is required when selecting this option.
	 * <p>
	 * Implementations of this method should set the appropriate flags.
	 * 
	 * @param printer
	 *            the {@link DialogModel} to adjust
	 */
	public abstract void doUpdate(DialogModel printer);

	/**
	 * Returns the display name, so list and combo box renderers that use toString show the
	 * localized text.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
