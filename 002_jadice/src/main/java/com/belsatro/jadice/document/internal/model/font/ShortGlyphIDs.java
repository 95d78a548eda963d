/*
 * Stores glyph IDs as 16-bit shorts and reads them back unsigned, so values from 0 to 65535
 * round-trip.
 */
package com.belsatro.jadice.document.internal.model.font;

/**
 * {@link GlyphIDs} implementation based of an array of shorts.
 *
 *
 */
class ShortGlyphIDs implements GlyphIDs {

  private final short[] refs;

  public ShortGlyphIDs(final int[] refs) {
    this.refs = new short[refs.length];
    for (int i = 0; i < refs.length; i++) {
      this.refs[i] = (short) refs[i];
    }
  }

  @Override
  public int getGlyphID(final int glyphNum) {
    // The mask undoes sign extension: a stored 40000 reads back as 40000, not -25536.
    return refs[glyphNum] & 0xFFFF;
  }

  @Override
  public int getNumGlyphs() {
    return refs.length;
  }
}
