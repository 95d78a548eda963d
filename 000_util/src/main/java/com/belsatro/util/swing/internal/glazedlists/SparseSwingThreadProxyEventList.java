package com.belsatro.util.swing.internal.glazedlists;

import ca.odell.glazedlists.impl.swing.SwingThreadProxyEventList;
import com.belsatro.util.base.internal.glazedlists.SparseEventList;

/**
 * A copy of a sparse list that follows its changes on the Swing event thread. The sparse
 * operations act on the source.
 * 
 * @param <E> the element type
 */
public class SparseSwingThreadProxyEventList<E> extends SwingThreadProxyEventList<E> implements SparseEventList<E> {
	private final SparseEventList<E> sparseSource;

	public SparseSwingThreadProxyEventList(SparseEventList<E> source) {
		super(source);
		this.sparseSource = source;
	}

	public void addNulls(int index, int count) {
		sparseSource.addNulls(index, count);
	}

	public void clear(int index) {
		sparseSource.clear(index);
	}

	public E getNullElement(int index) {
		return sparseSource.getNullElement(index);
	}
}
