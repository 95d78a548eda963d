package com.belsatro.jadice.document.internal.model.font;

/**
 * This interface allows {@link IFont} implementations which cannot implement
 * {@link IFont#getGlyphIDs(String)} themselves (mostly because they 
 * do not have access to the glyph names) to get this information from
 * other sources.<br> 
 */
public interface GlyphIDResolver {
  /**
   * For a given text string, map each character of that string to a glyph 
   * ID.
   */
  public int[] resolveGlyphIDs(String unicodeString);
}
