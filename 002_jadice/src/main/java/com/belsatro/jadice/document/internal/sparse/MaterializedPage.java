package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.Page;

import java.util.concurrent.Future;

public class MaterializedPage extends BasicPage implements SparsePage {

	private final int index;
	/**
	 * Reference point for isModified. It stays 0 until clearModified is called.
	 */
	private long initialModCount;
	/**
	 * Completes once the content provider has filled this page; null if no initialization was
	 * started.
	 */
	Future<Page> initialization;

	public MaterializedPage(int index) {
		this.index = index;
	}

	@Override
	public int getIndex() {
		return index;
	}

	public void clearModified() {
		initialModCount = getModCount();
	}

	/**
	 * True once the mod count differs from the value recorded by clearModified.
	 */
	public boolean isModified() {
		return getModCount() != initialModCount;
	}
}
