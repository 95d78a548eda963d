package com.belsatro.util.base.collections;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A list that passes every change to a delegate list and then tells a {@link ListObserver}.
 * Iteration uses the delegate's iterator, so a copy-on-write delegate iterates over a snapshot.
 * 
 * @param <E> the element type
 */
public class ObservableList<E> extends AbstractList<E> {
	private final List<E> delegate;
	private final ListObserver<E> observer;

	public ObservableList(List<E> delegate, ListObserver<E> observer) {
		this.delegate = delegate;
		this.observer = observer;
	}

	@Override
	public E get(int index) {
		return delegate.get(index);
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public void add(int index, E element) {
		delegate.add(index, element);
		observer.elementAdded(index, element);
	}

	@Override
	public E set(int index, E element) {
		final E old = delegate.set(index, element);
		observer.elementSet(index, old, element);
		return old;
	}

	@Override
	public E remove(int index) {
		final E old = delegate.remove(index);
		observer.elementRemoved(index, old);
		return old;
	}

	@Override
	public boolean remove(Object o) {
		final int index = delegate.indexOf(o);
		if (index < 0)
			return false;
		remove(index);
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean changed = false;
		for (int i = size() - 1; i >= 0; i--)
			if (c.contains(get(i))) {
				remove(i);
				changed = true;
			}
		return changed;
	}

	/**
	 * Removal through the iterator works where the delegate's iterator supports it.
	 */
	@Override
	public Iterator<E> iterator() {
		final Iterator<E> it = delegate.iterator();
		return new Iterator<E>() {
			private int index = -1;
			private E last;

			public boolean hasNext() {
				return it.hasNext();
			}

			public E next() {
				last = it.next();
				index++;
				return last;
			}

			public void remove() {
				it.remove();
				observer.elementRemoved(index--, last);
			}
		};
	}
}
