package com.belsatro.util.base.internal.glazedlists;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.event.ListEventPublisher;
import ca.odell.glazedlists.util.concurrent.ReadWriteLock;

import java.util.AbstractList;
import java.util.Collection;

/**
 * A view of an event list that passes each change to the source only if the
 * {@link EventListInterceptor} approves it. Listeners, lock and publisher are the source's, so
 * listeners receive the source's own events.
 * 
 * @param <E> the element type
 */
public class InterceptableEventList<E> extends AbstractList<E> implements EventList<E> {
	protected final EventList<E> source;
	protected final EventListInterceptor<E> interceptor;

	public InterceptableEventList(EventList<E> source, EventListInterceptor<E> interceptor) {
		this.source = source;
		this.interceptor = interceptor;
	}

	@Override
	public E get(int index) {
		return source.get(index);
	}

	@Override
	public int size() {
		return source.size();
	}

	@Override
	public boolean add(E element) {
		return interceptor.approveAddElement(size(), element) && source.add(element);
	}

	@Override
	public void add(int index, E element) {
		if (interceptor.approveAddElement(index, element))
			source.add(index, element);
	}

	@Override
	public boolean addAll(Collection<? extends E> elements) {
		return interceptor.approveAddElements(size(), elements) && source.addAll(elements);
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> elements) {
		return interceptor.approveAddElements(index, elements) && source.addAll(index, elements);
	}

	/**
	 * @return the replaced element, or <code>null</code> if the change was refused
	 */
	@Override
	public E set(int index, E element) {
		if (!interceptor.approveSetElement(index, source.get(index), element))
			return null;
		return source.set(index, element);
	}

	/**
	 * @return the removed element, or <code>null</code> if the change was refused
	 */
	@Override
	public E remove(int index) {
		if (!interceptor.approveRemoveElement(index, source.get(index)))
			return null;
		return source.remove(index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object element) {
		final int index = indexOf(element);
		if (index < 0 || !interceptor.approveRemoveElement(index, (E) element))
			return false;
		source.remove(index);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeAll(Collection<?> elements) {
		return interceptor.approveRemoveElements((Collection<? extends E>) elements) && source.removeAll(elements);
	}

	@Override
	public void clear() {
		if (interceptor.approveRemoveElements(this))
			source.clear();
	}

	public void addListEventListener(ListEventListener<? super E> listener) {
		source.addListEventListener(listener);
	}

	public void removeListEventListener(ListEventListener<? super E> listener) {
		source.removeListEventListener(listener);
	}

	public ReadWriteLock getReadWriteLock() {
		return source.getReadWriteLock();
	}

	public ListEventPublisher getPublisher() {
		return source.getPublisher();
	}

	public void dispose() {
		source.dispose();
	}
}
