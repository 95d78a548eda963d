/*
 * Declares a string-keyed map of font stream providers, a provider lookup per font descriptor, and
 * a per-font char array transformation.
 */
package com.belsatro.jadice.format.modca.internal.font;

import com.belsatro.jadice.document.internal.model.font.FontDescriptor;

import java.util.Map;

public interface FontMapper
{
    Map<String, FontStreamProvider> getMapping();

    FontStreamProvider findFontStreamProvider(FontDescriptor font);

    char[] adaptCodepoints(FontDescriptor font, char[] codepoints);
}
