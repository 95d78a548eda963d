package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * Used to register font data with the {@link FontManager}. Will typically point to a {@link File} or
 * some kind of resource inside a document. For a predefined implementation see
 * {@link FileFontStreamReference}.
 * </p>
 * 
 */
public interface FontStreamReference {
    /**
     * <p>
     * Returns an {@link SeekableInputStream stream} to read the font data from. Every call will
     * create a new stream.
     * </p>
     * 
     * @return the stream for the referred font as uninitialized {@link SeekableInputStream}.
     * @throws IOException
     */
    SeekableInputStream createStream() throws IOException;

    /**
     * <p>
     * Returns a display name for this font resource.
     * </p>
     * <p>
     * The name should allow to at least uniquely identify the actual font resource and may point to a
     * {@link File}, a Doc object path or something similar out of which the font data could be
     * read. Typically this name should be absolute.
     * </p>
     * 
     * @return a string representation for this font.
     */
    String getName();
}
