package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.internal.fontmgr.FontManagerCache.CacheReadInfo;
import com.belsatro.jadice.document.internal.fontmgr.FontManagerCache.CacheReadResult;
import com.belsatro.jadice.document.internal.fontmgr.FontManagerCache.CacheWriteResult;
import com.belsatro.jadice.document.internal.fontmgr.idx.LocalDirectoryFontIndexer;
import com.belsatro.jadice.document.internal.fontmgr.idx.NonDuplicatesDirectoryIndexer;
import com.belsatro.jadice.document.internal.fontmgr.msg.FontManagerMessages;
import com.belsatro.util.concurrent.tasks.AbstractTask;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.File;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

/**
 * Makes use of the {@link FontManagerCache} caching font information on disk to avoid indexing all the
 * fonts contained within a given array of directories.
 * <p>
 * The provided directories will be converted to an individual cache key that has to be spelled
 * exactly the some way in order to be recognized later. The cache will be stored in some file that is
 * named after the determined cache key.
 * 
 * <h3>Usage</h3>
 * <p>
 * This class is an {@link AbstractTask} and may be executed immediately or asynchronously using the
 * {@link com.belsatro.util.concurrent.tasks} package.
 */
public final class CachingIndexerTask extends AbstractTask<FontManagerImpl> {
	private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(CachingIndexerTask.class);

	private final File[] directories;
	private final String key;
	private final boolean forceCacheRebuild;
	private final boolean runAsync;

	private File cacheFile;

	/**
	 * Creates a new task that index all fonts contained within the provided directories only if the
	 * collective cache contained within the cache file has been created for an equal array of directories.
	 * 
	 * @param directories
	 *          the directories to be indexed
	 * @param forceCacheRebuild
	 *          if <code>true</code>, an existing cache file will be ignored and a full reindexing
	 *          operation will be performed
	 * @param runAsync
	 *          determines if the the creation of the {@link IFont} instances will be performed
	 *          asynchronously in dedicated threads (bulk font identification) or one after the other in
	 *          the same thread (serially). When called from a thread that is ensured to be free the first
	 *          option is preferable.
	 */
	public CachingIndexerTask(final File[] directories, final boolean forceCacheRebuild, final boolean runAsync) {
		// Two tasks for the same directories in the same order get equal job keys.
		super(buildJobKey(directories));

		this.directories = directories;
		this.forceCacheRebuild = forceCacheRebuild;
		this.runAsync = runAsync;

		this.key = buildCacheKey(directories);

		// cacheFile stays null if java.io.tmpdir is unset or reading the property throws. Cache
		// reading and writing are then skipped.
		try {
			String tempDir = System.getProperty("java.io.tmpdir");
			if (tempDir != null) {
				this.cacheFile = new File(tempDir, key);
			}
		} catch (Exception e) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(FontManagerMessages.CACHE_FILE_LOOKUP_FAILED, e);
			}
		}
	}

	/**
	 * Directory order matters: [a, b] and [b, a] give different keys. Each absolute path is
	 * followed by "|_|", so /x and /y give "/x|_|/y|_|". An empty array gives an empty string.
	 */
	protected static String buildJobKey(final File[] directories) {
		// The job key, to uniquely identify this task, is simply a concatenation of all
		// individual absolute file names!
		StringBuilder s = new StringBuilder();
		for (File f : directories) {
			s.append(f.getAbsoluteFile().toString());
			s.append("|_|");
		}
		return s.toString();
	}

	/**
	 * Generates a unique, feasible cache key for the given {@link File} instances to be scanned for fonts.
	 * <p>
	 * The calculated cache key will represent the root directory containing all fonts. Two arrays of files
	 * must contain the file instances in the same order and having equal absolute paths.
	 * 
	 * @param directories
	 *          the directories for which a cache key shall be generated
	 * 
	 * @return the feasible cache key to identify the cache files containing cached font data of all fonts
	 *         beneath all the given directories
	 */
	protected String buildCacheKey(final File[] directories) {
		try {
			// MD5 only turns the job key, whatever its length, into a fixed-length file name. The
			// same directories always map to the same file.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buildJobKey(directories).getBytes("UTF-8"));
			byte[] digest = md.digest();

			// Add jadice prefix
			StringBuilder sb = new StringBuilder();
			sb.append("jadice-fontmngr-");

			for (byte b : digest) {
				int unsigned = b & 0xFF;
				// Each byte is written as two lowercase hex digits: 0x0A gives "0a", not "a". The
				// name is therefore "jadice-fontmngr-" plus 32 hex digits plus ".jadcache".
				if (unsigned < 0x10) {
					sb.append('0');
				}

				sb.append(Integer.toHexString(unsigned));
			}

			// Jadice cache extension
			sb.append(".jadcache");

			return sb.toString();
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(FontManagerMessages.CACHE_KEY_CREATION_FAILED, e);
			}
			// Every Java platform must provide MD5 and UTF-8. Any failure is rethrown unchecked,
			// which also aborts the constructor.
			throw new RuntimeException("Failed to compute font manager cache key.", e);
		}
	}

	/**
	 * Reads the existing cache to the given {@link FontManagerImpl instance} if possible, i.e. if the cache
	 * file exists or creates the cache file with all the streams found beneath the directories if the
	 * cache file does not exist or is not valid.
	 * <p>
	 * In case of using the cache file the result will be returned immediately, all necessary IFont
	 * instances will be created if desired.
	 * 
	 * @see com.belsatro.util.concurrent.tasks.Task#call()
	 */
	@Override
	public FontManagerImpl call() throws Exception {
		// A new manager per call. It is filled either from the cache or by a full scan.
		FontManagerImpl fontManager = new FontManagerImpl();

		final long startTime = System.currentTimeMillis();
		final CacheReadInfo cacheInfo = tryReadCached(fontManager);

		// A cache that reads OK but registers no fonts counts as a miss. Every other result,
		// including READ_BUT_STALE, takes the full-scan branch with this same manager.
		if (cacheInfo.getResult() == CacheReadResult.OK && fontManager.getRegisteredFontsCount() > 0) {
			// Successfully loaded from cache file. Try to update the cache file if necessary!
			tryUpdateCache(fontManager, cacheInfo);
			long finishTime = System.currentTimeMillis();
			long reloadTime = finishTime - startTime;

			if (LOG.isInfoEnabled()) {
				LOG.info("Reloaded cached font manager instance. Instance has " + fontManager.getRegisteredFontsCount()
						+ " registered fonts. Reloaded in " + TimeUnit.MILLISECONDS.toSeconds(reloadTime) + "sec (" + reloadTime
						+ "ms)");
			}
		} else {
			int indexedFontsCount = 0;

			for (File directory : this.directories) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Searching for fonts in directory '" + directory.getAbsolutePath() + "'");
				}

				indexedFontsCount += FontManagerConfiguration.executeIndexer(fontManager, new LocalDirectoryFontIndexer(directory, true),
						runAsync).getRegisteredFontsCount();
			}

			long finishTime = System.currentTimeMillis();
			final long indexTime = finishTime - startTime;
			if (LOG.isInfoEnabled()) {
				LOG.info("Finished searching for fonts. Found " + indexedFontsCount + " fonts. Searching took "
						+ TimeUnit.MILLISECONDS.toSeconds(indexTime) + "sec (" + indexTime + "ms)");
			}

			// Try to create a cache file of this session.
			tryWriteCached(fontManager);
		}

		return fontManager;
	}

	/**
	 * Tries to update the provided cache based on the given list of already known font streams by
	 * registering only streams that have not been indexed yet.
	 */
	private void tryUpdateCache(final FontManagerImpl fontManager, final CacheReadInfo cacheInfo) {
		// Only a rise in the registered count triggers a rewrite. Fonts removed from disk since
		// the cache was written do not cause one.
		int previousCount = fontManager.getRegisteredFontsCount();

		for (File directory : this.directories) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Searching for additional fonts in directory '" + directory.getAbsolutePath() + "'");
			}
			// The files already read from the cache are passed on, so they are not indexed a
			// second time.
			FontManagerConfiguration.executeIndexer(fontManager,
					new NonDuplicatesDirectoryIndexer(directory, true, cacheInfo.getReadFiles()), runAsync);
		}

		// Have new files been found? Then make a new cache!
		if (previousCount < fontManager.getRegisteredFontsCount()) {
			tryWriteCached(fontManager);
		}
	}

	/**
	 * Reads cached font information for the given directory if an appropriate cache file has been found
	 * for the given configuration of all provided directories.
	 * 
	 * @param fontManager
	 *          the font manager instance to register all cached fonts in
	 * 
	 * @return the cache reading info containing a return value and some information about the contents of
	 *         the cache file
	 */
	protected CacheReadInfo tryReadCached(final FontManagerImpl fontManager) {
		if (this.cacheFile == null) {
			return new CacheReadInfo(CacheReadResult.FAILED);
		}

		// A forced rebuild skips reading only. The file is still overwritten after the full scan.
		if (this.forceCacheRebuild) {
			if (LOG.isInfoEnabled()) {
				LOG.info("font manager cache file will be ignored. Full reindexing will be performed.");
			}

			return new CacheReadInfo(CacheReadResult.FAILED);
		}

		// A missing, non-regular or unreadable file counts as a plain miss, not an error.
		if (this.cacheFile.exists() && this.cacheFile.isFile() && this.cacheFile.canRead()) {
			CacheReadInfo info = FontManagerCache.read(fontManager, this.cacheFile);

			// Rewrite the cache if it has been read but is out of date.
			if (info.getResult() == CacheReadResult.READ_BUT_STALE) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Font manager cache is stale. Rewriting updated version.");
				}
				// The fonts just read from the stale cache are already in the manager and are
				// written back at once.
				FontManagerCache.write(fontManager, this.cacheFile);
			}

			return info;
		}

		return new CacheReadInfo(CacheReadResult.FAILED);
	}

	/**
	 * Tries to write the font information found for all the directories that have been registered to the
	 * file based cache.
	 * <p>
	 * If a cache file can be determined, the contents of the given font manager instance will be written
	 * to that file.
	 * 
	 * @param fontManager
	 *          the font manager to write the file for
	 */
	protected void tryWriteCached(final FontManagerImpl fontManager) {
		// Without a cache file, writing is skipped with a warning. The returned manager is not
		// affected.
		if (this.cacheFile == null) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(FontManagerMessages.CACHE_FILE_NOT_AVAILABLE);
			}

			return;
		}

		// A failed write is only logged, never thrown.
		if (FontManagerCache.write(fontManager, this.cacheFile) == CacheWriteResult.OK) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Font manager cache file has been written to: " + this.cacheFile.getAbsolutePath());
			}
		} else {
			if (LOG.isWarnEnabled()) {
				LOG.warn(FontManagerMessages.CACHE_FILE_WRITE_FAILED);
			}
		}
	}
}
