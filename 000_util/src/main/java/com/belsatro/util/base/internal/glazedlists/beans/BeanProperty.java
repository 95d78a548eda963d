package com.belsatro.util.base.internal.glazedlists.beans;

/**
 * Glazed Lists' bean property with the value type as a second type argument, so that
 * {@link #get(Object)} hands out V. The bean class may be any subclass of B.
 * 
 * @param <B> the bean type
 * @param <V> the value type
 */
public class BeanProperty<B, V> extends ca.odell.glazedlists.impl.beans.BeanProperty<B> {

	@SuppressWarnings("unchecked")
	public BeanProperty(Class<? extends B> beanClass, String propertyName, boolean readable, boolean writable) {
		super((Class<B>) beanClass, propertyName, readable, writable);
	}

	@Override
	@SuppressWarnings("unchecked")
	public V get(B bean) {
		return (V) super.get(bean);
	}
}
