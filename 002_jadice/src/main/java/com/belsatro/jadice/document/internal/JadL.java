package com.belsatro.jadice.document.internal;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.model.WatermarkRenderRoot;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * A licence: the licence text (properties) that the {@link Q4Jad} provider for a class hands out.
 * A licence is valid only with a signature that verifies against the licence key; that key is not
 * available here, so no licence is valid, and pages carry a watermark.
 */
public final class JadL {
	private static final Logger log = LoggerFactory.getLogger(JadL.class);

	private final Properties properties;

	private JadL(final Properties properties) {
		this.properties = properties;
	}

	/**
	 * Reads the licence text of the first {@link Q4Jad} service that provides for the class.
	 *
	 * @return the licence (empty if the provider has no text), or <code>null</code> if no provider
	 *         provides for the class
	 */
	public static JadL getLicense(final Class<?> cls) {
		for (final Q4Jad provider : ServiceLoader.load(Q4Jad.class, JadL.class.getClassLoader())) {
			if (!provider.provides(cls))
				continue;
			final Properties properties = new Properties();
			try (InputStream in = provider.provide(cls)) {
				if (null != in)
					properties.load(in);
			} catch (final IOException e) {
				log.warn("Can't read the license of " + cls.getName(), e);
			}
			return new JadL(properties);
		}
		return null;
	}

	/**
	 * Creates the watermark of a page of the given size: "UNLICENSED" unless the licence of pages is
	 * valid and unexpired, then "EVALUATION" for an evaluation licence, else none.
	 */
	public static WatermarkRenderRoot createWatermarkRoot(final Dimension2D pageSize) {
		final JadL license = getLicense(Page.class);
		String text = "UNLICENSED";
		if (null != license && license.isValid() && !license.isExpired())
			text = license.isEvaluation() ? "EVALUATION" : null;
		return new WatermarkRenderRoot(pageSize, text);
	}

	/**
	 * A licence needs a signature over its text that verifies against the licence key. No such key
	 * is available, so no signature verifies and this is always <code>false</code>.
	 */
	public boolean isValid() {
		return false;
	}

	/**
	 * @return whether the expiry date (dd.MM.yyyy HH:mm:ss) has passed or can't be read
	 */
	public boolean isExpired() {
		final String expires = getExpiresDate();
		if (null == expires)
			return true;
		try {
			return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(expires).before(new Date());
		} catch (final ParseException e) {
			return true;
		}
	}

	public boolean isEvaluation() {
		return Boolean.parseBoolean(properties.getProperty("EVALUATION"));
	}

	public String getLicenseId() {
		return properties.getProperty("LICENSE_ID");
	}

	public String getLicensee() {
		return properties.getProperty("LICENSEE");
	}

	/**
	 * @return the number of licences, -1 for no limit, 0 if not given
	 */
	public int getLicenseCount() {
		try {
			return Integer.parseInt(properties.getProperty("LICENSE_COUNT", "0").trim());
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	public String getExpiresDate() {
		return properties.getProperty("EXPIRES");
	}
}
