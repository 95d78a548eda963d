package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.Page;

/**
 * A page that knows its position, which lets the page list find it by index instead of by
 * equality.
 */
public interface SparsePage extends Page {
	/**
	 * Returns the page index of this page.
	 * 
	 * @return the page index
	 */
	int getIndex();
}
