/*
 * Adds setters for a sparse document's page count and content provider.
 */
package com.belsatro.jadice.document.internal.sparse;

public interface WritableSparseDocument extends SparseDocument {
	void setPageCount(int pages);

	void setContentProvider(SparseDocumentContentProvider contentProvider);
}
