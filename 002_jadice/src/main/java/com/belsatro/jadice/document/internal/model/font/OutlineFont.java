/*
 * Font whose glyphs can be fetched as vector outlines by glyph ID, and which can create a
 * reference to its font stream.
 */
package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.jadice.document.internal.fontmgr.FontStreamReference;

import java.awt.Shape;
import java.io.IOException;

public interface OutlineFont extends IFont {

  Shape getOutline(int gid);

  FontStreamReference createFontStreamReference() throws IOException;

}
