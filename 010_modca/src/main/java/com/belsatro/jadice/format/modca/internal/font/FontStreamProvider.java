/*
 * Wraps an already opened seekable stream of font data together with a font type and a
 * description, and returns that same stream on each get call.
 */
package com.belsatro.jadice.format.modca.internal.font;

import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.base.Provider;

import java.io.IOException;

public class FontStreamProvider implements Provider<SeekableInputStream, IOException>
{
    protected SeekableInputStream fontStream;
    protected String              description;
    protected FontDescriptor.Type fontType;

    public FontStreamProvider(SeekableInputStream fontStream, FontDescriptor.Type type, String description)
    {
        // Only the stream is checked; the type and description may be null.
        if (fontStream == null)
        {
            throw new IllegalArgumentException("fontStream == null");
        }
        this.fontStream = fontStream;
        this.fontType = type;
        this.description = description;
    }

    /**
     * Returns the same instance every time without rewinding it, so all callers share its read
     * position.
     */
    public SeekableInputStream get() throws IOException
    {
        return fontStream;
    }

    public String getDescription()
    {
        return description;
    }

    public FontDescriptor.Type getFontType()
    {
        return fontType;
    }
}
