package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.io.RandomAccessFileInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.File;
import java.io.IOException;

/**
 * A font stream reference simply referencing a local file that will be opened when requesting a new
 * input stream.
 * <p>
 * Instances of this class will simply return a {@link RandomAccessFileInputStream} back to the opener.
 * That way the opener will receive a completely independent stream opened on the same file it is
 * referencing.
 * <p>
 * In addition to that this font stream reference might be stored permanently inside a font descriptor of
 * a special font or font instance. This makes it possible to later identify the file that such an
 * instance originated from without the need to ever read the file content itself.
 */
public class FileFontStreamReference implements FontStreamReference {

	private final File file;

	/**
	 * Creates a new file stream reference to the given file.
	 * <p>
	 * The file will be opened each time the {@link #createStream()} method will be called.
	 * 
	 * @param file
	 *          the file that will be referenced by this instance
	 */
	public FileFontStreamReference(final File file) {
		// The field is set before the checks, but a failing check throws, so no instance is
		// created with a null file or one that is not a regular file.
		this.file = file;

		if (file == null)
			throw new IllegalArgumentException("file may not be null");

		// Checked only at construction. The file may be removed later; this check does not cover
		// createStream.
		if (!file.isFile()) {
			throw new IllegalArgumentException(file.getAbsolutePath() + " is not a file");
		}
	}

	/**
	 * @see com.belsatro.jadice.document.internal.fontmgr.FontStreamReference#createStream()
	 */
	@Override
	public SeekableInputStream createStream() throws IOException {
		// Each call opens a new, independent stream. The caller owns it and must close it.
		return new RandomAccessFileInputStream(this.file);
	}

	/**
	 * Returns the absolute path of the referenced file.
	 * 
	 * @return the absolute path of the file
	 * 
	 * @see com.belsatro.jadice.document.internal.fontmgr.FontStreamReference#getName()
	 */
	@Override
	public String getName() {
		// The absolute path also serves as the font's name, so relative and absolute File objects
		// for the same file give the same name.
		return this.file.getAbsolutePath();
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return "FileFontStreamReference [file=" + this.file + "]";
	}

	/**
	 * @return the file that will be referenced
	 */
	public File getFile() {
		return this.file;
	}
}
