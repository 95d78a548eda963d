package com.belsatro.util.base.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A read-only iterator over an array.
 * 
 * @param <E> the element type
 */
public class ArrayIterator<E> implements Iterator<E> {
	private final E[] array;
	private int index;

	public ArrayIterator(E[] array) {
		this.array = array;
	}

	public boolean hasNext() {
		return index < array.length;
	}

	public E next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return array[index++];
	}
}
