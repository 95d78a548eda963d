package com.belsatro.util.swing;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

/**
 * An icon set: a resource <code>&lt;base&gt;.properties</code> listing <code>key=file</code>, the
 * files lying beside it (a file name is resolved against the list's location). A key may list
 * several files separated by commas, one per size step, smallest first:
 * {@link #getIcon(String, int)} takes the size-th (counted from 1), the last one when fewer are
 * listed. A listed file that is missing or unreadable gives a blank (transparent) placeholder image,
 * square, as wide as the number the base name ends with (16 if none), so an icon set may consist of
 * its list alone. A key not listed gives <code>null</code>.
 */
public class IconManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(IconManager.class);

	private static final Map<String, IconManager> INSTANCES = new HashMap<String, IconManager>();

	private final URL location;
	private final Properties list;
	private final int placeholderSize;
	private final Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

	private IconManager(URL location, Properties list, int placeholderSize) {
		this.location = location;
		this.list = list;
		this.placeholderSize = placeholderSize;
	}

	/**
	 * Returns the icon set named base: an absolute resource name (starting with '/'), or one relative
	 * to the package of anchor.
	 * 
	 * @return the icon set, or <code>null</code> if its list does not exist
	 */
	public static synchronized IconManager getInstance(Class<?> anchor, String base) {
		final URL url = anchor.getResource(base + ".properties");
		if (url == null) {
			LOGGER.warn("No icon set " + base + " found for " + anchor.getName());
			return null;
		}
		IconManager im = INSTANCES.get(url.toString());
		if (im == null) {
			final Properties list = new Properties();
			try {
				final InputStream in = url.openStream();
				try {
					list.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				LOGGER.warn("Could not read icon set " + url, e);
				return null;
			}
			int i = base.length();
			while (i > 0 && Character.isDigit(base.charAt(i - 1))) {
				i--;
			}
			im = new IconManager(url, list, i < base.length() ? Integer.parseInt(base.substring(i)) : 16);
			INSTANCES.put(url.toString(), im);
		}
		return im;
	}

	/**
	 * The icon of the smallest size step.
	 */
	public Icon getIcon(String key) {
		return getIcon(key, 1);
	}

	/**
	 * @return the icon of the given size step, or <code>null</code> if the key is not listed
	 */
	public synchronized Icon getIcon(String key, int size) {
		final String files = list.getProperty(key);
		if (files == null) {
			return null;
		}
		final String[] steps = files.split(",");
		final String file = steps[Math.max(0, Math.min(size, steps.length) - 1)].trim();
		ImageIcon icon = icons.get(file);
		if (icon == null) {
			try {
				icon = new ImageIcon(new URL(location, file));
			} catch (MalformedURLException e) {
				icon = null;
			}
			if (icon == null || icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
				icon = new ImageIcon(new BufferedImage(placeholderSize, placeholderSize, BufferedImage.TYPE_INT_ARGB));
			}
			icons.put(file, icon);
		}
		return icon;
	}

	/**
	 * @return the image of the smallest size step, or <code>null</code> if the key is not listed
	 */
	public Image getImage(String key) {
		final ImageIcon icon = (ImageIcon) getIcon(key);
		return icon != null ? icon.getImage() : null;
	}

	/**
	 * @return the listed keys, sorted
	 */
	public Collection<String> getAllKeys() {
		return new TreeSet<String>(list.stringPropertyNames());
	}
}
