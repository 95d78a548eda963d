package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.internal.fontmgr.load.FontLoader;
import com.belsatro.jadice.document.internal.fontmgr.load.FontLoaderRegistry;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * <p>
 * Internal helper class for providing font cache file access.
 * </p>
 */
public class FontManagerCache {
	
	/**
	 * <p>
	 * CacheReadInfo is returned from calls to the {@link #read(FontManagerImpl, File) read} method
	 * to supply information on the operation outcome.
	 * </p>
	 */
	public static class CacheReadInfo {

		/**
		 * Gets the outcome of the read operation.
		 *
		 * @return the read operations result code
		 */
		public CacheReadResult getResult() {
			return result;
		}

		/**
		 * Returns a collection of the {@link File}s that were analyzed during the read operation.
		 *
		 * @return a collection of the analyzed font files
		 */
		public Collection<File> getReadFiles() {
			return readFiles;
		}

		private CacheReadResult result;

		/**
		 * Stays null when built with the one-argument constructor, which read uses for every
		 * FAILED outcome, so check the result before using the files.
		 */
		private Collection<File> readFiles;

		/**
		 * Creates a cache read info instance for the given read operation result.
		 *
		 * @param result
		 *        the outcome of the read operation
		 */
		public CacheReadInfo(CacheReadResult result) {
			this.result = result;
		}

		/**
		 * Creates a cache read info instance for the given read operation result.
		 *
		 * @param result
		 *        the outcome of the read operation
		 * @param readFiles
		 *        a collection of all {@link File}s analyzed during the read operation
		 */
		public CacheReadInfo(CacheReadResult result, Collection<File> readFiles) {
			this(result);
			this.readFiles = readFiles;
		}

	}

	/**
	 * Logging instance
	 */
	private static final Logger LOG = LoggerFactory.getLogger(FontManagerCache.class);

	/** name of the version signal in the cache file */
	private static final byte[] CACHE_FILE_VERSION_PREFIX;
	static {
		try {
			// write emits exactly these bytes and read compares them byte for byte. Changing the
			// text makes every existing cache file return FAILED and forces a rebuild.
			CACHE_FILE_VERSION_PREFIX = "JADFMNGRCACHE_V001.00".getBytes("ASCII"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			// should be impossible
			throw new Error("Broken JVM. No ASCII charset has been found");
		}
	}

	/**
	 * <p>
	 * The result of a cache read attempt.
	 * </p>
	 */
	public enum CacheReadResult {

		/**
		 * everything went fine
		 * 
		 */
		OK,
		/**
		 * some font loader or other has changed or is not any more available -> cache out of date
		 * 
		 */
		READ_BUT_STALE,
		/** reading the cache failed for some reason -> rebuild needed */
		FAILED
	}

	/**
	 * The result of a {@link FontManagerCache#write(FontManagerImpl, File)} call
	 */
	public enum CacheWriteResult {
		/** write was successful */
		OK,
		/** write failed */
		FAILED
	}

	/**
	 * <p>
	 * TODO: This cache is not totally failsafe because the names and preferences of the available
	 * font loaders are not serialized to the cache matching the number and sequence of the
	 * serialized font entries. When e.g. some font loaders are uninstalled or have changed their
	 * name and/or their preference value these stale cache entries might introduce updatingincorrect
	 * font data by failing serial compatibility tests or causing runtime errors.
	 * </p>
	 */
	public static final class CacheEntry implements Serializable {

		/**
		 * Changing this, or the serialized fields, makes existing cache files fail to deserialize.
		 * read then reports FAILED.
		 */
		private static final long serialVersionUID = 1L;

		private final FontDescriptor descriptor;

		private final String fontLoaderIdentifier;

		private final String absoluteFontFilePath;

		/**
		 * creates a {@link CacheEntry}
		 * 
		 * @param descriptor
		 *            {@link FontDescriptor} that is serialized
		 * @param filePath
		 *            full path of the source {@link File}
		 * @param fontLoaderIdentifier
		 *            the identifier of the {@link FontLoader} that created the {@link FontDescriptor}
		 */
		public CacheEntry(FontDescriptor descriptor, String filePath, String fontLoaderIdentifier) {
			this.descriptor = descriptor;
			this.absoluteFontFilePath = filePath;
			this.fontLoaderIdentifier = fontLoaderIdentifier;
		}

		public String getAbsoluteFontFilePath() {
			return absoluteFontFilePath;
		}

		public FontDescriptor getDescriptor() {
			return descriptor;
		}

		public String getFontLoaderIdentifier() {
			return fontLoaderIdentifier;
		}
	}

	/**
	 * <p>
	 * Reads a {@link FontManagerCache cache} from a (cache) file into the passed {@link FontManagerImpl}.
	 * </p>
	 * <p>
	 * This method returns {@link CacheReadResult#FAILED} if either
	 * </p>
	 * <dl>
	 * <dt></dt>
	 * <dd>the read fails on I/O level or</dd>
	 * <dt></dt>
	 * <dd>the file cannot be resolved to a reference file.</dd>
	 * </p>
	 * <p>
	 * If reading the cache finishes without an exception finishes [...]
	 * </p>
	 * <dl>
	 * <dt></dt>
	 * <dd>[...] with no stale entries in the index it returns {@link CacheReadResult#OK}</dd>
	 * <dt></dt>
	 * <dd>[...] with stale entries it returns {@link CacheReadResult#READ_BUT_STALE}.</dd>
	 * </p>
	 * 
	 * @param fontManager
	 *            the {@link FontManagerImpl} which the cache file will be read into.
	 * @param cacheFile
	 *            the cache {@link File} to read from.
	 * @return a {@link CacheReadInfo} which indicates the success of the read
	 * @throws IllegalArgumentException
	 *             if either parameter is <code>null</code>.
	 */
	public static CacheReadInfo read(FontManagerImpl fontManager, File cacheFile) {
		if (fontManager == null) {
			throw new IllegalArgumentException("fontManager must not be null");
		}
		if (cacheFile == null) {
			throw new IllegalArgumentException("cacheFile must not be null");
		}

		// A fresh registry resolves the stored loader identifiers against the loaders available
		// now, not those present when the file was written.
		FontLoaderRegistry fontLoaderRegistry = new FontLoaderRegistry();

		ObjectInputStream in = null;
		FileInputStream fileIn = null;
		// Set once any entry's loader is gone, even when a replacement loader is found for it.
		boolean staleData = false;
		Collection<File> analyzed;
		try {
			fileIn = new FileInputStream(cacheFile);
			in = new ObjectInputStream(fileIn);

			// read and compare version signature
			byte[] refSignature = CACHE_FILE_VERSION_PREFIX;
			// The buffer is sized to the signature. A shorter file makes readFully throw, which
			// the catch turns into FAILED.
			byte[] actSignature = new byte[refSignature.length];
			in.readFully(actSignature);
			if (!Arrays.equals(refSignature, actSignature)) {
				LOG.warn("Unsupported font manager cache file. Ignoring.");
				return new CacheReadInfo(CacheReadResult.FAILED);
			}

			// no constraint checks to be sure that supported version is within range
			// TODO: with a newer version it might be wise to check the old if the new does not match
			//       but that's the future

			analyzed = new HashSet<File>();

			// The file must hold a single CacheEntry[] written after the signature; any other type
			// fails the cast and ends in FAILED.
			for (CacheEntry cacheEntry : (CacheEntry[]) in.readObject()) {
				File fontFile = new File(cacheEntry.getAbsoluteFontFilePath());
				// Entries whose font file has disappeared are skipped without marking the result
				// stale.
				if (fontFile.exists()) {
					FileFontStreamReference fontStreamReference = new FileFontStreamReference(fontFile);

					FontData fontData = null;
					FontLoader selectedFontLoader = fontLoaderRegistry.getLoader(cacheEntry.getFontLoaderIdentifier());
					if (selectedFontLoader == null) {
						// oh oh - no font loader of this identifier available at this time
						// lets check if we can find another (maybe a better (aka new or fast)
						// but at least supported) font loader for this font
						staleData = true;
						// Probes the font file itself. The cached descriptor is kept and only the
						// loader identifier is replaced.
						FontLoader fontLoader = fontLoaderRegistry.detectFontLoader(fontStreamReference);
						if (fontLoader != null) {
							fontData = new FontData(cacheEntry.getDescriptor(), fontStreamReference, fontLoaderRegistry.getIdentifier(fontLoader));
						} else {
							// this font cannot be loaded any more...
							LOG.info(" previously cached font is not supported any more: " + fontFile.getAbsolutePath() + ". This font will not be registered with the font manager instance.");
						}
					} else {
						// normal case
						fontData = new FontData(cacheEntry.getDescriptor(), fontStreamReference, cacheEntry.getFontLoaderIdentifier());
					}
					if (fontData != null) {
						// Only fonts actually registered count as analyzed. The HashSet collapses
						// duplicate paths.
						analyzed.add(fontFile);
						fontManager.register(fontData);
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the read, including class changes in the serialized data. Fonts
			// registered before the failure stay registered in fontManager.
			LOG.info("Failed to read font manager cache file.", e);
			return new CacheReadInfo(CacheReadResult.FAILED);
		} finally {
			// Also runs on the early return after a signature mismatch. in is still null if
			// opening the file failed.
			close(in);
			close(fileIn);
		}

		if (staleData) {
			return new CacheReadInfo(CacheReadResult.READ_BUT_STALE, analyzed);
		}
		return new CacheReadInfo(CacheReadResult.OK, analyzed);
	}



	/**
	 * <p>
	 * Writes the parameter {@link FontManagerImpl fontManager}'s content to a {@link FontManagerCache cache} as defined in the specification
	 * {@link #read(FontManagerImpl, File)}.
	 * </p>
	 * 
	 * <p>
	 * Only {@link FontData} with a {@link FileFontStreamReference} as {@link FontData#getFontStreamReference() FontStreamReference} (which can
	 * be asked for a {@link File} reference) will be written to the cache file.
	 * </p>
	 * 
	 * <p>
	 * The {@link File} name of the {@link FileFontStreamReference} will be converted to an absolute path.
	 * </p>
	 * 
	 * @param fontManager
	 *            the {@link FontManagerImpl} instance to be serialized
	 * @param cacheFile
	 *            the cache {@link File} to serialize to
	 * @return {@link CacheWriteResult#OK} or {@link CacheWriteResult#FAILED}
	 * @throws IllegalArgumentException
	 *             if either parameter is <code>null</code>.
	 */
	public static CacheWriteResult write(FontManagerImpl fontManager, File cacheFile) {
		if (fontManager == null) {
			throw new IllegalArgumentException("fontManager must not be null");
		}
		if (cacheFile == null) {
			throw new IllegalArgumentException("cacheFile must not be null");
		}

		// Only a capacity hint; entries without a file reference are skipped, so the list may end
		// up smaller.
		List<CacheEntry> cacheContents = new ArrayList<CacheEntry>(fontManager.getRegisteredFontsCount());

		for (FontData fontData : fontManager.getRegisteredFontData()) {
			FontStreamReference fsr = fontData.getFontStreamReference();
			if (fsr != null) {
				// Only file-backed references can be re-read later from a path; fonts from other
				// sources are not cached.
				if (fsr instanceof FileFontStreamReference) {
					File f = ((FileFontStreamReference) fsr).getFile();
					// An absolute path lets read resolve the file regardless of the working
					// directory.
					cacheContents.add(new CacheEntry(fontData.getFontDescriptor(), f.getAbsolutePath(), fontData.getFontLoaderIdentifier()));
				}
			}
		}

		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(cacheFile));
			// write the complete current index
			out.write(CACHE_FILE_VERSION_PREFIX);
			out.writeObject(cacheContents.toArray(new CacheEntry[cacheContents.size()]));
		} catch (Exception e) {
			LOG.warn("Failed to write font manager cache file.", e);
			// The file may be left partially written. A later read then fails and reports FAILED.
			return CacheWriteResult.FAILED;
		} finally {
			close(out);
		}
		return CacheWriteResult.OK;
	}

	/**
	 * Closes a stream.
	 * 
	 * @param stream
	 */
	protected static void close(Closeable stream) {
		// Tolerates null because the stream may never have been opened. Close errors are swallowed
		// so they cannot change the returned result.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				// ignore
			}
		}
	}

}
