/*
 * Sparse page placeholder that reports whether its slot is filled and materializes it through a
 * Future.
 */
package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.Page;

import java.util.concurrent.Future;

public interface VirtualPage extends SparsePage {
	boolean isMaterialized();
	
	Future<Page> materialize();
}
