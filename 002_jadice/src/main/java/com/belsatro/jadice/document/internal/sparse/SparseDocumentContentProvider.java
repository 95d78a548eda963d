package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.Page;

import java.awt.geom.Dimension2D;
import java.util.concurrent.Future;

/**
 * Supplies sizes for pages not yet loaded and fills in pages when the document materializes them.
 */
public interface SparseDocumentContentProvider {
	/**
	 * Returns an approximate size of the page to be initialized.
	 * 
	 * @param index index of the page
	 * @return the tentative page size
	 */
	Dimension2D getTentativePageSize(int index);

	/**
	 * Initializes the page for the specified index.
	 * 
	 * @param index
	 *            the page index
	 * @return the future that returns the <code>Page</code> instance
	 */
	Future<Page> initializePage(int index);
}
