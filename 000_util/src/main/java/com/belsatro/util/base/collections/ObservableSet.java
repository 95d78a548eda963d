package com.belsatro.util.base.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that passes every change to a delegate set and tells a {@link CollectionObserver} of each
 * element actually added or removed.
 * 
 * @param <E> the element type
 */
public class ObservableSet<E> extends AbstractSet<E> {
	private final Set<E> delegate;
	private final CollectionObserver<E> observer;

	public ObservableSet(Set<E> delegate, CollectionObserver<E> observer) {
		this.delegate = delegate;
		this.observer = observer;
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public boolean contains(Object o) {
		return delegate.contains(o);
	}

	@Override
	public boolean add(E element) {
		if (!delegate.add(element))
			return false;
		observer.elementAdded(element);
		return true;
	}

	@Override
	public boolean remove(Object o) {
		if (!delegate.remove(o))
			return false;
		observer.elementRemoved(o);
		return true;
	}

	@Override
	public Iterator<E> iterator() {
		final Iterator<E> it = delegate.iterator();
		return new Iterator<E>() {
			private E last;

			public boolean hasNext() {
				return it.hasNext();
			}

			public E next() {
				return last = it.next();
			}

			public void remove() {
				it.remove();
				observer.elementRemoved(last);
			}
		};
	}
}
