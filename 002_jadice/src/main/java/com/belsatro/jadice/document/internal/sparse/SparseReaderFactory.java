package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.internal.sparse.reader.SparseReader;

/**
 * Service provider looked up by SparseReaderServicesRegistry. isFormatSupported is called
 * reflectively there to filter factories by format class.
 */
public interface SparseReaderFactory {
	/**
	 * Checks whether the format specified by the class is supported by this
	 * reader factory.
	 * 
	 * @param format
	 *            the format as a class
	 * @return <code>true</code> if the format is recognized by the
	 *         {@link SparseReader}s created by this factory.
	 */
	boolean isFormatSupported(Class<? extends Format> format);

	/**
	 * Creates a sparse reader.
	 * 
	 * @return the reader instance
	 */
	SparseReader<?,?> createSparseReader();
}
