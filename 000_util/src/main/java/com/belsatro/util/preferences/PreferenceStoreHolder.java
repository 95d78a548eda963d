/*
 * Combines a private properties store, filled by puts, with a static, name-keyed list of stores
 * shared by every holder. A plain lookup asks the private store first, then each registered store
 * in registration order, and takes the first non-null value. The getters that take a store name
 * ask only that one store. The inherited wildcard lookup works on the union of all keys.
 */
package com.belsatro.util.preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the preference stores by name, and is itself the store of all: its getters without a store
 * name look at the values put into the holder, then search the stores in the order they were
 * added.
 */
public class PreferenceStoreHolder extends PreferenceStore {
	/**
	 * Insertion order sets the lookup order; adding a name again replaces its store but keeps the
	 * name's original place.
	 */
	private static final Map<String, PreferenceStore> STORES = new LinkedHashMap<String, PreferenceStore>();

	protected static PreferenceStoreHolder theInstance;

	private final PropertiesPreferenceStore own = new PropertiesPreferenceStore();

	protected PreferenceStoreHolder() {
	}

	public static synchronized PreferenceStoreHolder getInstance() {
		if (theInstance == null)
			theInstance = new PreferenceStoreHolder();
		return theInstance;
	}

	public static void addPreferenceStoreByName(String name, PreferenceStore store) {
		synchronized (STORES) {
			STORES.put(name, store);
		}
	}

	public static PreferenceStore getPreferenceStoreByName(String name) {
		synchronized (STORES) {
			return STORES.get(name);
		}
	}

	/**
	 * Copies under the lock, so callers can iterate over and query the stores without holding it
	 * while other threads add stores.
	 */
	private static List<PreferenceStore> stores() {
		synchronized (STORES) {
			return new ArrayList<PreferenceStore>(STORES.values());
		}
	}

	@Override
	public String getPreference(String key, String def) {
		String value = own.getPreference(key, null);
		// Once a value is found, the remaining stores are skipped without being asked.
		for (PreferenceStore store : stores())
			if (value == null)
				value = store.getPreference(key, null);
		return value != null ? value : def;
	}

	@Override
	public void putPreference(String key, String value) {
		own.putPreference(key, value);
	}

	@Override
	protected Set<String> getKeys() {
		// A set, so a key held by several stores appears only once.
		Set<String> keys = new HashSet<String>(own.getKeys());
		for (PreferenceStore store : stores())
			keys.addAll(store.getKeys());
		return keys;
	}

	public String getPreferenceAsString(String storeName, String key, String def) {
		PreferenceStore store = getPreferenceStoreByName(storeName);
		// An unknown store name gives the default; the holder's own values are not consulted here.
		return store != null ? store.getPreferenceAsString(key, def) : def;
	}

	public int getPreferenceAsInt(String storeName, String key, int def) {
		PreferenceStore store = getPreferenceStoreByName(storeName);
		return store != null ? store.getPreferenceAsInt(key, def) : def;
	}

	public boolean getPreferenceAsBoolean(String storeName, String key, boolean def) {
		PreferenceStore store = getPreferenceStoreByName(storeName);
		return store != null ? store.getPreferenceAsBoolean(key, def) : def;
	}

	public Object getWildcardPreference(String storeName, String name, String def) {
		PreferenceStore store = getPreferenceStoreByName(storeName);
		return store != null ? store.getWildcardPreference(name, def) : def;
	}
}
