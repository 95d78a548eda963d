package com.belsatro.jadice.document.config;

import com.belsatro.jadice.document.internal.Conf;
import com.belsatro.jadice.document.util.JadicePreferenceHolder;
import com.belsatro.util.preferences.PreferenceStore;
import com.belsatro.util.preferences.PropertiesPreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * Allows to install various different
 * {@link com.belsatro.util.preferences.PreferenceStore}s and specialized
 * {@link PropertiesConfigurer} to prepare jadice.
 */
public class JadicePropertiesConfiguration {

	/**
	 * No instances of this class please.
	 */
	private JadicePropertiesConfiguration() {
		// intentionally left empty
	}

	/**
	 * Installs a default preference mechanism and puts it to good use to
	 * finish the configuration of the jadice library.
	 */
	public static void configure() {
		configure(JadicePreferenceHolder.getInstance());
	}

	/**
	 * Loads the properties from the given file and configures the jadice library
	 * with them.
	 * 
	 * @param file the file to load properties from
	 */
	public static void configure(File file) throws IOException {
		// Try-with-resources closes the file even when loading or configuring fails.
		try (InputStream inputStream = new FileInputStream(file)) {
			configure(inputStream);
		}
	}

	/**
	 * Loads the properties from the given class path resource and configures the
	 * jadice library with them.
	 * 
	 * @param resourceName the name of the resource to load properties from
	 */
	public static void configure(String resourceName) throws IOException {
		// A relative name resolves against this class's package. A missing resource yields null,
		// which Properties.load rejects with a NullPointerException.
		try (InputStream inputStream = JadicePropertiesConfiguration.class.getResourceAsStream(resourceName)) {
			configure(inputStream);
		}
	}

	/**
	 * The stream is not closed here; the caller owns it.
	 */
	public static void configure(InputStream inputStream) throws IOException {
		final Properties p = new Properties();

		// Properties.load reads the stream as ISO 8859-1 with unicode escapes.
		p.load(inputStream);

		configure(p);
	}

	public static void configure(Properties p) {
		final PreferenceStore ps = new PropertiesPreferenceStore(p);

		configure(ps);
	}

	/**
	 * Configures the jadice library with the given {@link PreferenceStore}.
	 * 
	 * @param preferenceStore the preference holder to retrieve preferences from
	 */
	public static void configure(PreferenceStore preferenceStore) {
		// Providers are found through META-INF/services entries and run in the order they are
		// discovered.
		final Iterator<PropertiesConfigurer> it = ServiceRegistry
				.lookupProviders(PropertiesConfigurer.class);

		while (it.hasNext()) {
			it.next().configure(preferenceStore);
		}

		// Called only after every configurer has run. If one throws, this is skipped.
		Conf.configured();
	}
}
