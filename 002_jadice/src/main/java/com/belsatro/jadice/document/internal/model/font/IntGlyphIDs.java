/*
 * Holds glyph IDs in a private int array, chosen by the glyph vector when any reference reaches
 * 0xffff.
 */
package com.belsatro.jadice.document.internal.model.font;

/**
 * Private helper for {@link JadiceGlyphVector}
 */
class IntGlyphIDs implements GlyphIDs {
  private final int[] refs;
  
  public IntGlyphIDs(final int[] glyphRefs) {
    // Copying means later edits to the caller's array leave these IDs unchanged.
    this.refs = new int[glyphRefs.length];
    System.arraycopy(glyphRefs, 0, this.refs, 0, glyphRefs.length);
  }

  public int getGlyphID(int i) {
    return refs[i];
  }

  public int getNumGlyphs() {
    return refs.length;
  }
}
