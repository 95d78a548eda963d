package com.belsatro.jadice.document.internal.cms.icc;

/**
 * Tag data of a one-dimensional tone curve.
 */
public interface Curve extends TagData {
	/**
	 * @param value the input, 0 to 1
	 * @return the output, 0 to 1
	 */
	public double eval( double value );
}
