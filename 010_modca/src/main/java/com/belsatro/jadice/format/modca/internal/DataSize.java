package com.belsatro.jadice.format.modca.internal;

/**
 * Used to determine the size of a data object.
 */
public interface DataSize {

	/**
	 * Returns the size up to the last byte needed by this object's data, or <tt>0</tt> if no data is used at
	 * all.
	 * 
	 * @return the size of this object's data
	 */
	public int getDataSize();

}
