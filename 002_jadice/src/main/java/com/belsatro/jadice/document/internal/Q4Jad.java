package com.belsatro.jadice.document.internal;

import java.io.InputStream;

/**
 * provides(cls) tells whether provide(cls) may be called for that class.
 */
public interface Q4Jad {

	/**
	 * May the instance be queried for the given class?
	 * 
	 * @return whether or not the given class is released by this instance.
	 */
	boolean provides(Class<?> cls);

	/**
	 * Retrieve the given class as an {@link InputStream}
	 * 
	 * @return the stream that represents the given class or interface
	 */
	InputStream provide(Class<?> cls);

}
