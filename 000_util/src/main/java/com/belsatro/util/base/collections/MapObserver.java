package com.belsatro.util.base.collections;

/**
 * Is told of each change made through an {@link ObservableMap}, after it happened.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public interface MapObserver<K, V> {
	void entryAdded(K key, V value);

	void entryRemoved(K key, V value);

	void entryUpdated(K key, V oldValue, V newValue);
}
