package com.belsatro.util.base.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A synchronized hash table with <code>int</code> keys, used like {@link java.util.Hashtable}.
 * 
 * @param <V> the value type
 */
public class IntHashtable<V> {
	private final Map<Integer, V> map;

	public IntHashtable() {
		this(16);
	}

	public IntHashtable(int initialCapacity) {
		map = new HashMap<Integer, V>(initialCapacity);
	}

	public synchronized V get(int key) {
		return map.get(key);
	}

	/**
	 * @return the value previously stored under the key, or <code>null</code>
	 */
	public synchronized V put(int key, V value) {
		return map.put(key, value);
	}

	public synchronized boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public synchronized V remove(int key) {
		return map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	/**
	 * @return the keys present at the time of the call
	 */
	public synchronized Enumeration<Integer> keys() {
		return Collections.enumeration(new ArrayList<Integer>(map.keySet()));
	}
}
