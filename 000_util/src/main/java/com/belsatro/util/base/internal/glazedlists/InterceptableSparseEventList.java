package com.belsatro.util.base.internal.glazedlists;

import java.util.Collections;

/**
 * An {@link InterceptableEventList} over a sparse list. Reading an empty slot yields
 * {@link #getNullElement(int)}; listeners still receive the source's events, with
 * <code>null</code> for empty slots.
 * 
 * @param <E> the element type
 */
public class InterceptableSparseEventList<E> extends InterceptableEventList<E> implements SparseEventList<E> {
	public InterceptableSparseEventList(SparseEventList<E> source, EventListInterceptor<E> interceptor) {
		super(source, interceptor);
	}

	@Override
	public E get(int index) {
		final E element = source.get(index);
		return null != element ? element : getNullElement(index);
	}

	/**
	 * The empty slots are added only if the interceptor approves them as <code>null</code>
	 * elements.
	 */
	public void addNulls(int index, int count) {
		if (interceptor.approveAddElements(index, Collections.<E> nCopies(count, null)))
			((SparseEventList<E>) source).addNulls(index, count);
	}

	public void clear(int index) {
		if (interceptor.approveSetElement(index, source.get(index), null))
			((SparseEventList<E>) source).clear(index);
	}

	public E getNullElement(int index) {
		return ((SparseEventList<E>) source).getNullElement(index);
	}
}
