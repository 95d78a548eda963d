package com.belsatro.util.base.internal.glazedlists;

import ca.odell.glazedlists.EventList;

/**
 * An event list whose slots may be empty: an empty slot holds <code>null</code> until its element
 * is set, e.g. an element not yet loaded.
 * 
 * @param <E> the element type
 */
public interface SparseEventList<E> extends EventList<E> {
	/**
	 * Inserts <code>count</code> empty slots at the index.
	 */
	void addNulls(int index, int count);

	/**
	 * Empties the slot at the index, keeping the size.
	 */
	void clear(int index);

	/**
	 * @return what {@link #get(int)} yields for the empty slot at the index
	 */
	E getNullElement(int index);
}
