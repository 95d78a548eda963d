/*
 * Capability of creating a SparseReader on request.
 */
package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.internal.sparse.reader.SparseReader;

public interface SparseCapableFormat {
	SparseReader createSparseReader();
	
}
