package com.belsatro.util.base.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator without elements.
 * 
 * @param <E> the element type
 */
public class EmptyEnumeratorIterator<E> implements Iterator<E> {
	public boolean hasNext() {
		return false;
	}

	public E next() {
		throw new NoSuchElementException();
	}
}
