package com.belsatro.jadice.netbeans.openfile;

import org.openide.filesystems.FileObject;

/**
 * jadice open file implementation
 */
public interface OpenFileImpl {

	/**
	 * Opens the given file with this open file implementation.
	 * 
	 * @param fobj
	 *            the file to open
	 * @param options
	 *            options
	 */
	public boolean open(FileObject fobj, int options);
}
