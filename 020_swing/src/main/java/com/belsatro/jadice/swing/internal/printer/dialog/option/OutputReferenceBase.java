package com.belsatro.jadice.swing.internal.printer.dialog.option;

public enum OutputReferenceBase {
	/**
	 * Indicates that the output size is relative to the page format.
	 */
	PAGEFORMAT("PageFormat"),
	/**
	 * Indicates that the output size is relative to the physical paper.
	 */
	PAPER("Paper");

	/**
	 * Set only in the constructor; no code here changes it afterwards.
	 */
	private String identifier;

	private OutputReferenceBase(final String i) {
		identifier = i;
	}

	public String getIdentifier() {
		return identifier;
	}
}
