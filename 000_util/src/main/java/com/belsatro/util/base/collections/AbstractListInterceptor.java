package com.belsatro.util.base.collections;

/**
 * Decides on additions to an {@link InterceptableList}; approves all unless overridden.
 * 
 * @param <E> the element type
 */
public abstract class AbstractListInterceptor<E> {
	/**
	 * @return <code>false</code> to refuse the element; the list then stays unchanged
	 */
	public boolean approveAdd(int index, E element) {
		return true;
	}
}
