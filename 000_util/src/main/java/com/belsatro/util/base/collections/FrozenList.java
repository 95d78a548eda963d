/*
 * Holds an array copied once from a collection, an iterator or an array, and serves reads from it.
 * Add, set and remove are not overridden, so AbstractList rejects them.
 */
package com.belsatro.util.base.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.RandomAccess;

/**
 * An unmodifiable copy of a collection, taken at construction.
 * 
 * @param <E> the element type
 */
public class FrozenList<E> extends AbstractList<E> implements RandomAccess {
	private final Object[] elements;

	public FrozenList(Collection<? extends E> elements) {
		this.elements = elements.toArray();
	}

	public FrozenList(Iterator<? extends E> elements) {
		final ArrayList<E> copy = new ArrayList<E>();
		while (elements.hasNext())
			copy.add(elements.next());
		// The iterator is drained and left exhausted.
		this.elements = copy.toArray();
	}

	public FrozenList(E[] elements) {
		// Cloning keeps later writes to the caller's array out of this list.
		this.elements = elements.clone();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E get(int index) {
		return (E) elements[index];
	}

	@Override
	public int size() {
		return elements.length;
	}
}
