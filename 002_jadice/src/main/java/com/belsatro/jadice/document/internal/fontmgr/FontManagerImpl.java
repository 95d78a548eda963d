/*
 * Keeps registered font data in a list whose positions serve as font handles, and mirrors each
 * registration into a font index. It turns handles back into font instances on demand. Font data
 * is created from a stream reference by detecting a loader, reading a descriptor and recording the
 * loader's identifier. The font itself is loaded later, when getFont asks the loader registry for
 * it. A lazily built, process-wide fallback instance registers every local AWT font together with
 * a ready font instance.
 */
package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.fontmgr.FontManager;
import com.belsatro.jadice.document.fontmgr.FontManagerHandle;
import com.belsatro.jadice.document.internal.fontmgr.idx.DefaultFontIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;
import com.belsatro.jadice.document.internal.fontmgr.load.FontLoader;
import com.belsatro.jadice.document.internal.fontmgr.load.FontLoaderRegistry;
import com.belsatro.jadice.document.internal.fontmgr.msg.FontManagerMessages;
import com.belsatro.jadice.document.internal.model.font.AWTFont;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Default implementation of the {@link FontManager} interface
 */
public class FontManagerImpl implements FontManager {

	/**
	 * Volatile so the double-checked locking below publishes the fully populated manager. The
	 * field is assigned only after all AWT fonts are registered, so other threads never see a
	 * half-filled instance.
	 */
	private static volatile FontManagerImpl awtFallbackInstance;

	/**
	 * {@link FontManagerImpl} instance with all locally available AWT fonts registered.
	 * 
	 * @return the shared fallback instance
	 */
	public static FontManagerImpl getAWTFallbackInstance() {
		if (awtFallbackInstance == null) {
			synchronized (FontManagerImpl.class) {
				if (awtFallbackInstance == null) {
					FontManagerImpl m = new FontManagerImpl();

					for (java.awt.Font font : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
						AWTFont registeredFont = new AWTFont(font);
						FontData fontData = new FontData(registeredFont.getDescriptor(), registeredFont);
						m.register(fontData);
					}
					awtFallbackInstance = m;
				}
			}
		}
		return awtFallbackInstance;
	}

	/**
	 * @return {@link FontManagerHandle} backed by the {@link FontManagerImpl} from the {@link #getAWTFallbackInstance()} method
	 */
	public static FontManagerHandle getAWTFallbackHandle() {
		// Each call returns a new handle, but all of them resolve to the same fallback instance,
		// which is built on the first get rather than here.
		return new FontManagerHandle() {

			@Override
			public boolean isAvailable() {
				return true;
			}

			@Override
			public FontManager get() throws RuntimeException {
				return getAWTFallbackInstance();
			}
		};
	}

	/**
	 * Logging instance
	 */
	private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(FontManagerImpl.class);

	private final DefaultFontIndex fontIndex = new DefaultFontIndex();

	private final FontLoaderRegistry fontLoaderRegistry = new FontLoaderRegistry();

	/**
	 * Copy-on-write, so readers and iterators need no lock. A font's position in this list is its
	 * handle.
	 */
	private final CopyOnWriteArrayList<FontData> registeredFonts = new CopyOnWriteArrayList<FontData>();

	/**
	 * Accessor for inners only.
	 * 
	 * @return the font index
	 */
	public FontIndex getIndex() {
		return fontIndex;
	}

	public int register(FontData fontData) {
		int id;
		// Locking makes size-then-add atomic, so two concurrent registrations cannot get the same
		// id. For example, with 5 fonts registered the next call gets id 5. The index is updated
		// after the lock is released.
		synchronized (registeredFonts) {
			id = registeredFonts.size();
			registeredFonts.add(fontData);
		}
		fontIndex.register(id, fontData);
		return id;
	}

	public FontData createFontData(FontStreamReference fsr) throws JadiceException {

		final String fontName = fsr.getName();

		try {
			// This method owns the stream until a loader is found. If detection finds none or
			// throws, the finally block closes the stream; otherwise loadFontDescriptor closes it.
			SeekableInputStream sis = fsr.createStream();
			FontLoader loader = null;
			try {
				loader = fontLoaderRegistry.detectFontLoader(sis);
			} finally {
				if (loader == null) {
					// No loader will take over the stream, so it is closed here.
					try {
						sis.close();
					} catch (IOException e) {
					}
				}
			}
			if (loader == null) {
				if (LOG.isDebugEnabled()) {
					LOG.warn(FontManagerMessages.FONT_LOADER_DETECTION_FAILED, new Object[]{fontName});
				}
				return null;
			}

			// A null descriptor falls through to the failure log and the null return below. A
			// JadiceException for a missing external resource passes out to the caller.
			FontDescriptor desc = loadFontDescriptor(sis, fontName, loader);
			if (desc != null) {
				return new FontData(desc, fsr, fontLoaderRegistry.getIdentifier(loader));
			}
		} catch (IOException e) {
			if (LOG.isDebugEnabled()) {
				LOG.error(FontManagerMessages.IO_ERROR, e);
			} else {
				LOG.error(FontManagerMessages.IO_ERROR);
			}
		}
		logLoadFailure(fontName, null);
		return null;
	}

	/**
	 * Tests for cmap files, which fail most of the times.
	 */
	private static final Pattern IGNORE_PATTERN = Pattern.compile(".*/cmap/.*"); //$NON-NLS-1$

	/**
	 * Logs an info that the font <code>fontName</code> wasn't loaded, for reason <code>t</code>.
	 * 
	 * @param fontName
	 * @param t
	 */
	private void logLoadFailure(String fontName, Exception t) {
		// Failures are logged only when warn is enabled, and names under a cmap directory are
		// skipped. The exception is attached only when debug logging is on.
		if (LOG.isWarnEnabled() && !IGNORE_PATTERN.matcher(fontName).matches()) {
			if (t != null && LOG.isDebugEnabled()) {
				LOG.warn(FontManagerMessages.FONT_LOADING_FAILED, new Object[]{fontName, t});
			} else {
				LOG.warn(FontManagerMessages.FONT_LOADING_FAILED, new Object[]{fontName});
			}
		}
	}

	protected FontDescriptor loadFontDescriptor(SeekableInputStream sis, String name, FontLoader loader) throws JadiceException {
		try {
			try {
				// Rewinds because loader detection has already read from this same stream. A
				// failed seek is logged, but the descriptor read is still attempted.
				sis.seek(0);
			} catch (IOException e) {
				LOG.error(FontManagerMessages.IO_ERROR, e);
			}
			return loader.getFontDescriptor(sis);
		} catch (JadiceException e) {
			// Missing-external-resource errors are the only exception rethrown, which lets callers
			// see them. Every other failure is logged and yields null.
			if (e.getMessageID().equals(FontManagerMessages.MISSING_EXTERNAL_FONT_RESOURCE)) {
				throw e;
			}
			logLoadFailure(name, e);
		} catch (Exception e) {
			logLoadFailure(name, e);
		} finally {
			// Closes the stream in every outcome, including the rethrow, which completes the
			// ownership handed over by createFontData.
			try {
				sis.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	public int getRegisteredFontsCount() {
		return registeredFonts.size();
	}

	public IFont getFont(int handle) {
		final FontData fontData = getFontData(handle);
		if (fontData == null) {
			if (LOG.isInfoEnabled()) {
				LOG.info("No font for font handle " + handle);
			}
			return null;
		}

		// easy case, the font is already loaded
		if (fontData.getFontInstance() != null) {
			// Font data built with a ready instance, such as the AWT fallback fonts, is returned
			// directly without going through a loader.
			return fontData.getFontInstance();
		}

		// Otherwise the loader registry loads the font from its data. A load failure is logged
		// under the stream reference's name, and null is returned.
		try {
			// this might actually be a complex case
			return fontLoaderRegistry.load(fontData);
		} catch (JadiceException ex) {
			logLoadFailure(fontData.getFontStreamReference().getName(), ex);
		}

		return null;
	}

	public FontData getFontData(int handle) {
		FontData fontData = null;
		try {
			// An out-of-range handle, negative or at least the list size, becomes a logged null
			// instead of an exception.
			fontData = registeredFonts.get(handle);
		} catch (IndexOutOfBoundsException ex) {
			if (LOG.isInfoEnabled()) {
				LOG.info("No font data for font handle " + handle);
			}
		}
		return fontData;
	}

	public Iterable<FontData> getRegisteredFontData() {
		return new Iterable<FontData>() {

			@Override
			public Iterator<FontData> iterator() {
				// The copy-on-write iterator works on a snapshot taken here, so fonts registered
				// during iteration are not seen. The wrapper keeps the view read-only.
				final Iterator<FontData> registeredIterator = registeredFonts.iterator();
				return new Iterator<FontData>() {

					@Override
					public boolean hasNext() {
						return registeredIterator.hasNext();
					}

					@Override
					public FontData next() {
						return registeredIterator.next();
					}

					@Override
					public void remove() {
						// read only
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/**
	 * For inners, only
	 * 
	 * @return the {@link FontLoaderRegistry} instance
	 */
	public FontLoaderRegistry getFontLoaderRegistry() {
		return fontLoaderRegistry;
	}

}
