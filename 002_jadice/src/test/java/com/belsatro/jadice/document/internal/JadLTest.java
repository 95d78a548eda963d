/*
 * Checks that a licence text offered for one class is read into its fields while isValid stays
 * false, that another class gets no licence, and that a watermark root yields a rendering.
 */
package com.belsatro.jadice.document.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JadLTest {
	/** Hands out a complete licence text for this test class only. */
	public static class Provider implements Q4Jad {
		/**
		 * True only for JadLTest.class, which is why the lookup for String.class below gets null.
		 */
		public boolean provides(Class<?> cls) {
			return cls == JadLTest.class;
		}

		public InputStream provide(Class<?> cls) {
			// Key=value lines, with the colons escaped as in a properties file.
			return new ByteArrayInputStream(("LICENSE_ID=T1\nLICENSEE=Test\nLICENSE_COUNT=-1\nEVALUATION=false\n"
					+ "EXPIRES=31.12.2099 23\\:59\\:59\nSIGNATURE=0123456789ABCDEF\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aLicenceIsReadButNotValidWithoutAKey() {
		final JadL license = JadL.getLicense(JadLTest.class);
		assertEquals("T1", license.getLicenseId());
		assertEquals(-1, license.getLicenseCount());
		assertFalse(license.isExpired());
		assertFalse(license.isEvaluation());
		assertFalse(license.isValid());
		assertNull(JadL.getLicense(String.class));
		assertTrue(JadL.createWatermarkRoot(new java.awt.Dimension(100, 50)).createRendering() != null);
	}
}
