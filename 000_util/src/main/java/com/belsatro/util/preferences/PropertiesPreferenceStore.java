/*
 * Reads and writes preferences directly through to a Properties object, which can be passed in,
 * created fresh, or loaded from a class resource. A missing or unreadable resource is logged as a
 * warning rather than thrown.
 */
package com.belsatro.util.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import com.belsatro.util.log.LoggerFactory;

/**
 * A {@link PreferenceStore} on {@link Properties}.
 */
public class PropertiesPreferenceStore extends PreferenceStore {
	private final Properties properties;

	public PropertiesPreferenceStore() {
		this(new Properties());
	}

	public PropertiesPreferenceStore(Properties properties) {
		// The given object is used as is, so changes made through either side show in both.
		this.properties = properties;
	}

	/**
	 * Loads the resource of the class; a missing or unreadable one leaves the store empty.
	 */
	public PropertiesPreferenceStore(String resourceName, Class<?> clazz) {
		this();
		// A name without a leading slash is resolved relative to the class's package.
		InputStream is = clazz.getResourceAsStream(resourceName);
		if (is == null) {
			LoggerFactory.getLogger(PropertiesPreferenceStore.class).warn("Preferences resource not found: " + resourceName);
			return;
		}
		try {
			try {
				load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			LoggerFactory.getLogger(PropertiesPreferenceStore.class).warn("Preferences resource not readable: " + resourceName, e);
		}
	}

	public void load(InputStream is) throws IOException {
		// Adds to the present entries, overwriting any equal keys.
		properties.load(is);
	}

	@Override
	public String getPreference(String key, String def) {
		return properties.getProperty(key, def);
	}

	@Override
	public void putPreference(String key, String value) {
		properties.setProperty(key, value);
	}

	@Override
	protected Set<String> getKeys() {
		return properties.stringPropertyNames();
	}
}
