package com.belsatro.util.base.internal.glazedlists;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;

import java.util.Collections;

/**
 * A sparse list kept in a {@link BasicEventList}; an empty slot reads as <code>null</code>.
 * Filling or emptying a slot fires an update carrying the old and the new value.
 * 
 * @param <E> the element type
 */
public class BasicSparseEventList<E> extends TransformedList<E, E> implements SparseEventList<E> {
	public BasicSparseEventList() {
		super(new BasicEventList<E>());
		source.addListEventListener(this);
	}

	@Override
	protected boolean isWritable() {
		return true;
	}

	@Override
	public void listChanged(ListEvent<E> listChanges) {
		updates.forwardEvent(listChanges);
	}

	public void addNulls(int index, int count) {
		addAll(index, Collections.<E> nCopies(count, null));
	}

	public void clear(int index) {
		set(index, null);
	}

	public E getNullElement(int index) {
		return null;
	}
}
