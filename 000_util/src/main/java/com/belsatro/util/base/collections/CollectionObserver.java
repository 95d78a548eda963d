package com.belsatro.util.base.collections;

/**
 * Is told of each element added to or removed from an {@link ObservableSet}.
 * 
 * @param <E> the element type
 */
public interface CollectionObserver<E> {
	void elementAdded(E element);

	void elementRemoved(Object element);
}
