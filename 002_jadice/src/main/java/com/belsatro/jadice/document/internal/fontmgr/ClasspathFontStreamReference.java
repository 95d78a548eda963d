package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.io.IOUtils;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.base.Objects;
import com.belsatro.util.mm.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reference to font data stored as a classpath resource suitable for lazy or multiple access.
 * <p>
 * The font resource has to be located on some arbitrary classpath for all instances of this class. The
 * classpath resource path to be specified has to be provided in different ways according to the
 * constructor used. If specifying the resource path directly the resource path is relative to the root
 * of the classloader used for loading that resource.
 * <p>
 * If specifying the resource class in the given resource path will be relative to the package that the
 * provided class is located in.
 * <p>
 * The font stream reference stores the loaded resource bytes using the global {@link CacheManager} of
 * jadice. Each call to {@link #createStream()} then asks the {@link CacheManager} for the loaded resource
 * bytes. If the resource bytes could not be found in the cache, e.g. due to unexpected removal from
 * cache, the resource bytes are reloaded.
 */
public final class ClasspathFontStreamReference implements FontStreamReference {
	private final String resourcePath;
	private final Class<?> loader;

	/**
	 * Constructs a new font stream reference to the given resource path.
	 * <p>
	 * The resource path is relative to the classpath root directory that this class (
	 * {@link ClasspathFontStreamReference}) is located in. If the resource can not be found at that point
	 * the constructor will fail with an {@link IllegalArgumentException}.
	 * 
	 * @param resourcePath
	 *          the path of the resource to be used as font stream relative to the classpath root
	 *          containing this class.
	 * 
	 * @throws IllegalArgumentException
	 *           if the resource does not exist in classpath or is <code>null</code>
	 * @throws IOException
	 *           if the provided resource does exist in classpath but can not be read
	 */
	public ClasspathFontStreamReference(final String resourcePath) throws IOException {
		this(resourcePath, ClasspathFontStreamReference.class);
	}

	/**
	 * Constructs a new font stream reference to the given resource path relative to the classpath path if
	 * the provided class.
	 * <p>
	 * The resource will be read via the provided class. If the resource can not be found at that point
	 * the constructor will fail with an {@link IllegalArgumentException}.
	 * 
	 * @param resourcePath
	 *          the path of the resource to be used as font stream relative to the path of the provided
	 *          class
	 * @param loader
	 *          the class used to load the resource
	 * 
	 * @throws IllegalArgumentException
	 *           if the resource does not exist in classpath or is <code>null</code>
	 * @throws IOException
	 *           if the provided resource does exist in classpath but can not be read
	 */
	public ClasspathFontStreamReference(final String resourcePath, final Class<?> loader) throws IOException {
		// The bytes are loaded eagerly, so a missing resource fails here rather than on the first
		// createStream call.
		this.resourcePath = Objects.requireNotNull("resourcePath", resourcePath);
		this.loader = Objects.requireNotNull("loader", loader);
		createAndCacheResourceBytes();
	}

	/**
	 * Reads the whole resource into memory and stores it in the shared CacheManager. The key
	 * combines the loader class name and the resource path, so references with the same path but
	 * different loader classes use separate entries.
	 */
	private byte[] createAndCacheResourceBytes() throws IOException {
		InputStream resourceStream = this.loader.getResourceAsStream(this.resourcePath);
		// A missing resource is reported as IllegalArgumentException, not IOException, both here
		// and when createStream reloads.
		if (null == resourceStream) {
			throw new IllegalArgumentException("resource not found: " + this.resourcePath);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MemoryInputStream memIn = null;
		try {
			memIn = new MemoryInputStream(resourceStream);
			IOUtils.copy(memIn, baos);
		} finally {
			baos.close();
			if (null != memIn) {
				memIn.close();
			}
		}
		byte[] bytes = baos.toByteArray();
		// The entry is stored together with its byte length, for example 40000 for a 40 000-byte
		// font.
		CacheManager.getDefault().put(cacheKey(), bytes, bytes.length);
		return bytes;
	}

	private String cacheKey() {
		return this.loader.getName() + ':' + this.resourcePath;
	}

	/**
	 * @see com.belsatro.jadice.document.internal.fontmgr.FontStreamReference#createStream()
	 */
	@Override
	public SeekableInputStream createStream() throws IOException {
		// The cache may have dropped the entry since construction. A miss reloads the resource and
		// caches it again. Each call returns a new MemoryInputStream over the byte array.
		byte[] bytes = (byte[]) CacheManager.getDefault().get(cacheKey());
		if (null == bytes) {
			bytes = createAndCacheResourceBytes();
		}
		return new MemoryInputStream(bytes);
	}

	/**
	 * @see com.belsatro.jadice.document.internal.fontmgr.FontStreamReference#getName()
	 */
	@Override
	public String getName() {
		return this.resourcePath;
	}

}
