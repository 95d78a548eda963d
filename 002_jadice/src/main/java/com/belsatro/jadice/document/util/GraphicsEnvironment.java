package com.belsatro.jadice.document.util;

import java.awt.AWTPermission;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Miscellaneous utility methods for information about graphics environment.
 */
public final class GraphicsEnvironment {
	/**
	 * -1 marks unset. Any value of zero or less falls back to the toolkit.
	 */
	private static AtomicInteger userDefinedResolution = new AtomicInteger(-1);

	/**
	 * Returns the user defined screen resolution if one is set, otherwise the resolution of the default toolkit, or 72
	 * if the application is running headless. See {@link java.awt.Toolkit#getScreenResolution()} for details.
	 * 
	 * @return The screen resolution in dpi.
	 */
	public static final int getScreenResolution() {
		// Use a User specified resolution if it's set
		int r = userDefinedResolution.get();
		if (r > 0) {
			return r;
		}

		// Use the Toolkit value in any other case
		try {
			// In headless mode the toolkit throws HeadlessException, which is answered with 72
			// dpi.
			return Toolkit.getDefaultToolkit().getScreenResolution();
		} catch (final HeadlessException e) {
			return 72;
		}
	}

	/**
	 * Set a User defined screen resolution in dpi. If a value of zero or less is set, the screen resolution of the
	 * default toolkit is used.
	 * 
	 * @param resolution
	 *           The desired screen resolution in dpi.
	 */
	public static final void setUserDefinedScreenResolution(final int resolution) {
		// The value is not validated; zero or a negative value restores the toolkit resolution.
		userDefinedResolution.set(resolution);
	}

	/**
	 * Getter for the system clipboard or <code>null</code> if access to the system clipboard has been denied by the
	 * security manager or the system is headless.
	 * 
	 * @return the system clipboard.
	 */
	public static final Clipboard getSystemClipboard() {
		Clipboard result = null;

		// Checked first, so a security manager that denies access yields null rather than a
		// SecurityException.
		if (isSystemClipboardAccessible()) {
			try {
				result = Toolkit.getDefaultToolkit().getSystemClipboard();
			} catch (final HeadlessException hex) {
				// no system clipboard available -> null
			}
		}
		return result;
	}

	/**
	 * Returns <code>true</code> if the {@link SecurityManager} is either <code>null</code> or it's
	 * check of the <code>accessClipboard</code> {@link AWTPermission} does not throw a {@link SecurityException}.
	 * 
	 * @return <code>true</code> if access to the system clipboard is allowed.
	 */
	public static final boolean isSystemClipboardAccessible() {
		// With no security manager installed, access is always allowed.
		final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			try {
				securityManager.checkPermission(new AWTPermission("accessClipboard"));
				return true;
			} catch (final SecurityException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the {@link GraphicsConfiguration} for the given position on the screen.
	 * 
	 * @param pos
	 *           the position for which to return the graphics configuration.
	 * @return the obtained {@link GraphicsConfiguration}.
	 */
	public static final GraphicsConfiguration getGraphicsConfiguration(final Point pos) {
		if (pos != null) {
			// In headless mode this throws HeadlessException, which is not caught here.
			final GraphicsDevice[] screenDevices =
			    java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

			// Returns the first device whose bounds contain pos. Rectangle.contains includes the
			// top and left edges but not the bottom and right ones.
			for (final GraphicsDevice d : screenDevices) {
				final GraphicsConfiguration conf = d.getDefaultConfiguration();
				final Rectangle gcb = conf.getBounds();
				if ((null != gcb) && gcb.contains(pos)) {
					return conf;
				}
			}
		}

		// we might have been called with pos == null or nothing was found, so return default config
		return java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}
}
