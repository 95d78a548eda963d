/*
 * Wraps a delegate list and asks the interceptor before each addition; a refused element is
 * dropped without error. Reads, set and removals go straight to the delegate without asking.
 */
package com.belsatro.util.base.collections;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A list that adds an element to its delegate only when the interceptor approves it.
 * 
 * @param <E> the element type
 */
public class InterceptableList<E> extends AbstractList<E> {
	private final List<E> delegate;
	private final AbstractListInterceptor<E> interceptor;

	public InterceptableList(List<E> delegate, AbstractListInterceptor<E> interceptor) {
		this.delegate = delegate;
		this.interceptor = interceptor;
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
	public boolean add(E element) {
		// Appending passes the current size, which is the index the element would take.
		if (!interceptor.approveAdd(size(), element))
			return false;
		return delegate.add(element);
	}

	@Override
	public void add(int index, E element) {
		// A refused insert returns silently, since this void method has no result to report it.
		if (interceptor.approveAdd(index, element))
			delegate.add(index, element);
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		boolean modified = false;
		// Each approved element goes in at the running index, which advances only on approval, so
		// the approved elements stay contiguous and in order. Inserting a, b, c at 2 with b
		// refused puts a at 2 and c at 3.
		for (E e : c) {
			if (interceptor.approveAdd(index, e)) {
				delegate.add(index++, e);
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public E set(int index, E element) {
		return delegate.set(index, element);
	}

	@Override
	public E remove(int index) {
		return delegate.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		return delegate.remove(o);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return delegate.removeAll(c);
	}

	@Override
	public Iterator<E> iterator() {
		// The delegate's own iterator is returned, so removing through it does not go through this
		// list.
		return delegate.iterator();
	}
}
