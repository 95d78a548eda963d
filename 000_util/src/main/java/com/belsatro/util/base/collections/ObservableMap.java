package com.belsatro.util.base.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that passes every change to a delegate map and then tells a {@link MapObserver}: a put
 * over a present key is an update, otherwise an addition.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class ObservableMap<K, V> extends AbstractMap<K, V> {
	private final Map<K, V> delegate;
	private final MapObserver<K, V> observer;

	public ObservableMap(Map<K, V> delegate, MapObserver<K, V> observer) {
		this.delegate = delegate;
		this.observer = observer;
	}

	@Override
	public V get(Object key) {
		return delegate.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return delegate.containsKey(key);
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public V put(K key, V value) {
		final boolean present = delegate.containsKey(key);
		final V old = delegate.put(key, value);
		if (present)
			observer.entryUpdated(key, old, value);
		else
			observer.entryAdded(key, value);
		return old;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object key) {
		if (!delegate.containsKey(key))
			return null;
		final V old = delegate.remove(key);
		observer.entryRemoved((K) key, old);
		return old;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public int size() {
				return delegate.size();
			}

			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<K, V>> it = delegate.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					private Map.Entry<K, V> last;

					public boolean hasNext() {
						return it.hasNext();
					}

					public Map.Entry<K, V> next() {
						return last = it.next();
					}

					public void remove() {
						final K key = last.getKey();
						final V value = last.getValue();
						it.remove();
						observer.entryRemoved(key, value);
					}
				};
			}
		};
	}
}
