/*
 * Document whose pages form a sparse list; pages can be checked, materialized on demand by index
 * and disposed.
 */
package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.util.base.internal.glazedlists.SparseEventList;

public interface SparseDocument extends Document {
	SparseEventList<Page> getPages();
	
	boolean isPageMaterialized(int index);
	
	Page getMaterializedPage(int index);

	void disposePage(int index);
}
