/*
 * Maps each codepoint to a Type 1 glyph ID through a chain of lookups: FOCA character ID, then
 * outline character ID, then glyph ID, with fallbacks to the space character and to the GCGID
 * encoding. It then builds a glyph vector at the holder's glyph position with the font
 * transformation. Layout is left to the inherited adjustGlyphWidths.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.format.ps.internal.font.type1.Type1Font;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.geom.Point2D;

public class FocaType1FontAdapter extends FocaOutlineFontAdapter {
  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(FocaType1FontAdapter.class);

  @Override
  protected AbstractGlyphVector createAbstractGlyphVector(PtocaInfoHolder holder, char[] codepoints) {
    FocaFont font = (FocaFont)holder.getFont();
    IFont outLineFont = font.getFont();
    // Decoded before the loop, so the text keeps the original characters even when a codepoint
    // below is replaced.
    char[] bytes = decodeCodepoints(holder, codepoints);
    int[] glyphIDs = new int[codepoints.length];
    char spaceCodepoint = font.getSpaceCharacterCodepoint();

    for (int i = 0; i < glyphIDs.length; i++) {
      char codepoint = codepoints[i];

      String characterID = font.getCharacterID(codepoint);

      if (characterID == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("No FOCA character id found for codepoint '0x" + Integer.toHexString(codepoint) + "'");
        }
        // Uses the space's character ID instead; this can still be null.
        characterID = font.getCharacterID(spaceCodepoint);
      }

      String glyphID = font.getOutlineCharacterID(characterID);

      if (glyphID != null) {
        glyphIDs[i] = ((Type1Font)(Object)outLineFont).getGlyphID(glyphID);
      } else {
        glyphID = font.getOutlineCharacterID(font.getCharacterID(spaceCodepoint));
        if (glyphID != null) {
          glyphIDs[i] = ((Type1Font)(Object)outLineFont).getGlyphID(glyphID);
          // The array is changed in place. createGlyphVector passes this same array to
          // adjustGlyphWidths afterwards, so the glyph gets the space's metrics there.
          codepoints[i] = spaceCodepoint;
        } else {
          // Next fallback: the character ID, or else the space's character ID, is turned into a
          // character through the GCGID table. If both fail, getGlyphID is called with null.
          Character c = ModcaEncodingGCGID.getCharacterForGCGID(characterID);

          if (c == null) {
            c = ModcaEncodingGCGID.getCharacterForGCGID(font.getCharacterID(spaceCodepoint));
            if (c == null) {
              glyphIDs[i] = ((Type1Font)(Object)outLineFont).getGlyphID(null);
              continue;
            }
          }
          // no outline id: fall back to the Unicode GCGID
          String id = font.getOutlineCharacterID(ModcaEncodingGCGID.createUnicodeGCGID(c));
          glyphIDs[i] = ((Type1Font)(Object)outLineFont).getGlyphID(id);
        }
      }
    }

    Point2D glyphPosition = getGlyphPosition(holder);
    JadiceGlyphVector glyphVector = new JadiceGlyphVector((float)glyphPosition.getX(),
      (float)glyphPosition.getY(), outLineFont, glyphIDs, bytes);
    glyphVector.setTransform(getFontTransformation(holder));
    return glyphVector;
  }

  @Override
  protected float getFontTranslateValue(PtocaInfoHolder holder) {
    FocaFont font = (FocaFont)holder.getFont();
    // Overrides the translate value with half the FOCA font height.
    return font.getFontHeight() / 2f;
  }
}
