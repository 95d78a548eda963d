package com.belsatro.util.mm;

/**
 * A cache of objects under a key, or under a key and a sub-key. Each object carries a weight, its
 * estimated size in bytes.
 */
public interface Cache {
	/**
	 * @return the object stored before under the key, or null
	 */
	Object put(Object key, Object data, int weight);

	Object put(Object key, Object subKey, Object data, int weight);

	Object get(Object key);

	Object get(Object key, Object subKey);

	Object remove(Object key);

	Object remove(Object key, Object subKey);

	void clear();
}
