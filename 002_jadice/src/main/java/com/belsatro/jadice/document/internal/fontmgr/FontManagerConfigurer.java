package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.config.PropertiesConfigurer;
import com.belsatro.jadice.document.fontmgr.FontManagerFactory;
import com.belsatro.jadice.document.fontmgr.FontManagerHandle;
import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndexer;
import com.belsatro.util.base.OS;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.preferences.PreferenceStore;

import java.io.File;
import java.io.IOException;

/**
 * Responsible for the default {@link FontManager}
 */
public class FontManagerConfigurer implements PropertiesConfigurer {

	/**
	 * The Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(FontManagerConfigurer.class);

	/**
	 * If set to <code>true</code> the font cache will be forced to be rebuild.
	 * <p>
	 * The default value is <code>false</code>.
	 */
	public static final String KEY_FORCE_CACHE_REBUILD = "jadice.fontmanager.forceCacheRebuild"; //$NON-NLS-1$

	/**
	 * If set to <code>false</code> the default {@link FontManager} is <b>not</b> instantiated.
	 * <p>
	 * The default value is <code>true</code>.
	 */
	public static final String KEY_ENABLE_DEFAULT = "jadice.fontmanager.enableDefault"; //$NON-NLS-1$

	/**
	 * If set to <code>true</code> the indexing of the system/shared fonts will be executed in a background thread.
	 * <p>
	 * <em><u>Note:</u> If set to <code>true</code> the indexing of the system fonts will be currently executed in the {@link ThreadPoolTaskService}. If multiple instance of the LLV are used in
	 * parallel the indexing might not happen in parallel because of a common used thread pool.</em>
	 * </p>
	 * <p>
	 * The default value is <code>true</code>.
	 * </p>
	 */
	public static final String KEY_RUN_ASYNC = "jadice.fontmanager.runAsync"; //$NON-NLS-1$

	/**
	 * Constructor values act only as defaults; configure overrides them with values from the
	 * store.
	 */
	private boolean forceCacheRebuild;

	private boolean asyncIndexing;

	private boolean enabledDefaultInstance;

	/**
	 * Creates an instance
	 */
	public FontManagerConfigurer() {
		this(false);
	}

	/**
	 * Creates an instance
	 * 
	 * @param forceCacheRebuild
	 */
	public FontManagerConfigurer(boolean forceCacheRebuild) {
		this(forceCacheRebuild, true, true);
	}

	/**
	 * Creates an instance
	 * 
	 * @param forceCacheRebuild
	 *        {@value #KEY_FORCE_CACHE_REBUILD}
	 * @param asyncIndexing
	 *        {@value #KEY_RUN_ASYNC}
	 * @param enabledDefaultInstance
	 *        {@value #KEY_ENABLE_DEFAULT}
	 */
	public FontManagerConfigurer(boolean forceCacheRebuild, boolean asyncIndexing, boolean enabledDefaultInstance) {
		this.forceCacheRebuild = forceCacheRebuild;
		this.asyncIndexing = asyncIndexing;
		this.enabledDefaultInstance = enabledDefaultInstance;
	}

	@Override
	public void configure(PreferenceStore store) {
		// The store wins over the constructor value. With the no-argument constructor the default
		// is true.
		enabledDefaultInstance = store.getPreferenceAsBoolean(KEY_ENABLE_DEFAULT, enabledDefaultInstance);
		if (enabledDefaultInstance) {
			// An existing default instance is left untouched, and the other keys are not read
			// then.
			if (FontManagerFactory.getDefaultInstance() == null) { // allow locally configured FontManager
				forceCacheRebuild = store.getPreferenceAsBoolean(KEY_FORCE_CACHE_REBUILD, forceCacheRebuild);
				asyncIndexing = store.getPreferenceAsBoolean(KEY_RUN_ASYNC, asyncIndexing);

				// With a single-thread pool indexing always runs synchronously, whatever the store
				// says.
				if (asyncIndexing && ThreadPoolTaskService.getDefault().getMaximumPoolSize() == 1) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("TaskService with a pool size of '1' found. Overriding the " + KEY_RUN_ASYNC + " property to false");
					}
					asyncIndexing = false;
				}

				FontManagerHandle handle = createDefaultSystemFontManagerHandle();
				// Stays null when neither font directories nor the Standard 14 resources are
				// found; the factory default then remains unset.
				if (handle != null) {
					FontManagerFactory.setDefaultInstance(handle);
				}
			}
		}
	}

	/**
	 * Initializes the default {@link FontManager}, if there is no already default registered, with the system fonts.
	 * 
	 * @return the initialized {@link FontManagerHandle} or <code>null</code>
	 */
	public FontManagerHandle createDefaultSystemFontManagerHandle() {
		File[] fontDirectories = getFontDirectories();

		// Only logged. Creation continues so the Standard 14 fonts can still yield a handle.
		if (fontDirectories == null || fontDirectories.length == 0) {
			LOG.error("No system font directories. Unsupported OS configuration."); //$NON-NLS-1$
		}

		FontManagerHandle fontMgrHandle = createFontManagerHandle(fontDirectories);
		if (fontMgrHandle == null) {
			LOG.error("No font manager handle created."); //$NON-NLS-1$
		}

		return fontMgrHandle;
	}

	private File[] getFontDirectories() {
		File[] fontDirectories = null;

		if (OS.isWindows()) {
			fontDirectories = FontManagerFactory.getWindowsFontDirectories();
		} else if (OS.isMacOSX()) {
			fontDirectories = FontManagerFactory.getMacOSXFontDirectories();
		} else if (OS.isLinux()) {
			// On Linux only this fixed path is consulted. A missing file, a parse error or any
			// other OS leaves the result null.
			File fontconf = new File("/etc/fonts/fonts.conf"); //$NON-NLS-1$
			if (LOG.isInfoEnabled()) {
				LOG.info("trying to determine font directories by reading the fontconfig xml. (" + fontconf.getAbsolutePath() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}

			if (fontconf.exists() && fontconf.isFile()) {
				try {
					fontDirectories = FontManagerFactory.parseFontconfig(fontconf);
				} catch (IOException e) {
					if (LOG.isWarnEnabled()) {
						LOG.warn("Failed to read fontconfig xml. Fonts will not be indexed.", e); //$NON-NLS-1$
					}
				}
			}
		}
		return fontDirectories;
	}

	private FontManagerHandle createFontManagerHandle(File[] fontDirectories) {
		FontManagerHandle fontMgrHandle = null;
		if (fontDirectories != null && fontDirectories.length > 0) {
			fontMgrHandle = FontManagerFactory.create(fontDirectories, forceCacheRebuild, asyncIndexing);
		}
		// The Standard 14 fonts go into the directory-based manager, or into a fresh empty one
		// when there is none.
		if (Standard14Resources.detectPresence()) {
			if (fontMgrHandle == null) {
				fontMgrHandle = new DirectFontManagerHandle(new FontManagerImpl());
			}
			FontIndexer fontIndexer = new Standard14FontIndexer();
			// Always synchronous, so these fonts are registered before the handle is returned. The
			// handle must yield a FontManagerImpl or the cast fails.
			FontManagerConfiguration.executeIndexer((FontManagerImpl) fontMgrHandle.get(), fontIndexer, false);
		}

		return fontMgrHandle;
	}

}
