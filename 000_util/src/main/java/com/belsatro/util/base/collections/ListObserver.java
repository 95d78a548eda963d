package com.belsatro.util.base.collections;

/**
 * Is told of each change made through an {@link ObservableList}, after it happened.
 * 
 * @param <E> the element type
 */
public interface ListObserver<E> {
	void elementAdded(int index, E element);

	void elementRemoved(int index, E element);

	void elementSet(int index, E oldElement, E newElement);
}
