package com.belsatro.jadice.document.internal.model.font;

import java.awt.font.GlyphMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Glyph vectors look up everything by glyph ID, never by character. JadiceGlyphVector maps the
 * font's bounds through getTransform, then the glyph transform, the glyph position, its own
 * transform and its position offset, in that order. performDefaultLayout uses getGlyphMetrics
 * without a null check, so every glyph ID placed in a vector needs metrics.
 */
public interface IFont {
  /**
   * Returns the descriptor of this font.
   */
  FontDescriptor getDescriptor();  

  /**
   * Returns the logical bounds of the glyph identified by
   * <code>glyphID</code>. Implementations
   * are highly encouraged to cache the returned result.
   * <p>
   * The following equation usually holds true for the returned 
   * rectangle (exceptions may apply for foreign font glyphs):
   * <code>logicalBoundsForGlyph.width >= bbox_max_advance_x; // ascent = max_spp_y</code>
 * @return rectangular area defining an idealized text selection area for a 
 * glyph identified by the specified glyphID.
   */
  Rectangle2D getGlyphLogicalBounds(int glyphID);
 
  /**
   * Convenience method for {@link java.awt.Font#getMaxCharBounds}
   * <p>
   * The returned <code>Rectangle2D</code> is only valid for the glyph
   * it was requested for. Even if the returned area is a rectangle, 
   * nothing can be assumed about the width / advance ratio of the glyph 
   * it represents (it might be smaller/wider than it is high and/or it 
   * might overlap with some of its adjoining glyphs).<p>
   * If it is necessary to render one glyph next to another (or either above
   * or below one another), this method should be used together with
   * {@link #getGlyphLogicalBounds(int)}
   * @param glyphID Glyph ID to request visual bounding box from.
   * @return rectangular area defining the visual bounds for a 
   * glyph identified by the specified glyph ID.
   */
  Rectangle2D getGlyphVisualBounds(int glyphID);

  /** 
   * Returns a {@link GlyphMetrics} for the glyph with the specified glyph id.
   * The metrics for a glyph describe the baseline location, advance width, bounds, etc
   * and are returned in a {@link GlyphMetrics} object.
   * @param glyphID the glyph id for which to return the {@link GlyphMetrics}.
   * @return a {@link GlyphMetrics} object describing this glyph's metrics.
   * @see GlyphMetrics
   */
  GlyphMetrics getGlyphMetrics(int glyphID);

  /**
   * May return null. Glyph vectors skip a null or identity transform when computing glyph bounds.
   */
  AffineTransform getTransform();
  
  /**
   * Get the name of a glyph (which must be handled in the dictionary
   * of the font). These names can number in the tenth of thousands,
   * compared to the much smaller glyph ids (which in turn some of them
   * refer to the same character and relate to context) so that a direct
   * mapping from glyph ids to glyph names is musch more compliated as
   * it perhaps sounds at the first moment.
   * @param glyphID Glyph ID to retrieve name for.
   * @return name of requested glyph (uniquely identifies it) or null
   *         if not supported.
   * @see #getGlyphIDs(String)
   */
  String getGlyphName(int glyphID);
  
  /**
   * This returns for the given unicode text string an array
   * of glyph IDs. The returned array might have a different length
   * than the given {@code unicodeString}, especially glyph substitution
   * is not currently supported and likewise some fonts 
   * (especially PostScript fonts) can't be mapped to the unicode domain.
   * @param unicodeString any text
   * @return array of glyphIDs
   */
  int[] getGlyphIDs(String unicodeString);
}
