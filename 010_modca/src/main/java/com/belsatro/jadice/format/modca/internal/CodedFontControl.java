package com.belsatro.jadice.format.modca.internal;

public class CodedFontControl {
	/**
	 * The coded font index record length.
	 */
	int cfiRGLen;
}
