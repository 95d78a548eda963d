package com.belsatro.util.base.collections;

/**
 * A {@link ListObserver} ignoring every change; extenders override what they need.
 * 
 * @param <E> the element type
 */
public abstract class AbstractListObserver<E> implements ListObserver<E> {
	public void elementAdded(int index, E element) {
	}

	public void elementRemoved(int index, E element) {
	}

	public void elementSet(int index, E oldElement, E newElement) {
	}
}
