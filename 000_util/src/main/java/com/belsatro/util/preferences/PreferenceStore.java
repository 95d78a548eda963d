package com.belsatro.util.preferences;

import java.util.Set;

/**
 * A store of string preferences with typed getters; a value that is missing or does not parse
 * gives the default.
 */
public abstract class PreferenceStore {

	public abstract String getPreference(String key, String def);

	public abstract void putPreference(String key, String value);

	protected abstract Set<String> getKeys();

	public String getPreferenceAsString(String key, String def) {
		return getPreference(key, def);
	}

	public int getPreferenceAsInt(String key, int def) {
		String value = getPreference(key, null);
		try {
			return value != null ? Integer.parseInt(value.trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public float getPreferenceAsFloat(String key, float def) {
		String value = getPreference(key, null);
		try {
			return value != null ? Float.parseFloat(value.trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getPreferenceAsBoolean(String key, boolean def) {
		String value = getPreference(key, null);
		return value != null ? Boolean.parseBoolean(value.trim()) : def;
	}

	/**
	 * The value for the name, else the value of the longest key that matches the name as a pattern
	 * ('*' any characters, '?' one character), else the default.
	 */
	public String getWildcardPreference(String name, String def) {
		String value = getPreference(name, null);
		if (value != null)
			return value;
		String best = null;
		for (String key : getKeys())
			if ((key.indexOf('*') >= 0 || key.indexOf('?') >= 0) && matches(key, 0, name, 0)
					&& (best == null || key.length() > best.length()))
				best = key;
		return best != null ? getPreference(best, def) : def;
	}

	private static boolean matches(String pattern, int p, String name, int n) {
		if (p == pattern.length())
			return n == name.length();
		char c = pattern.charAt(p);
		if (c == '*')
			return matches(pattern, p + 1, name, n) || n < name.length() && matches(pattern, p, name, n + 1);
		return n < name.length() && (c == '?' || c == name.charAt(n)) && matches(pattern, p + 1, name, n + 1);
	}
}
