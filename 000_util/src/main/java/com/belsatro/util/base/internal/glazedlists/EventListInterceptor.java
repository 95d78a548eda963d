package com.belsatro.util.base.internal.glazedlists;

import java.util.Collection;

/**
 * Decides on each change requested through an {@link InterceptableEventList} before it happens.
 * Returning <code>false</code> drops the change silently; an interceptor may throw instead.
 * 
 * @param <E> the element type
 */
public interface EventListInterceptor<E> {
	boolean approveAddElement(int index, E element);

	boolean approveAddElements(int index, Collection<? extends E> elements);

	boolean approveSetElement(int index, E oldElement, E newElement);

	boolean approveRemoveElement(int index, E element);

	boolean approveRemoveElements(Collection<? extends E> elements);
}
