package com.belsatro.jadice.document.internal.model.font;

/**
 * Private helper for {@link JadiceGlyphVector}
 */
interface GlyphIDs {
  /**
   * Valid indices run from 0 to getNumGlyphs() - 1. Returns the font glyph ID at that position.
   */
  int getGlyphID(int i);
  int getNumGlyphs();
}
