/*
 * Builds the PTOCA fonts of a page segment from MO:DCA structures and stores them by font ID in a
 * sorted map. The constructor scans the structures, and for MCF, MCF1 and MDR codes each repeating
 * group's triplets are gathered into a FontInfo. That FontInfo serves as both the cache key and
 * the recipe for createFont. Creation first tries the font cache, then the segment's render mode,
 * and falls back to mapped rendering when a FOCA font fails to initialise. If no font results, one
 * is built from the segment's triplet 0x01 and stored under ID 255; the font with the lowest ID is
 * the default.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.format.modca.MODCAReaderSettings;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.util.base.Strings;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;

class ModcaFontFactory {
  private final static QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaFontFactory.class);
  private final static String LOG_CONTEXT = "ModcaFontFactory";

  /** mono-space font */
  final static String FONT_MONO = "Monospaced";

  /** serif font */
  final static String FONT_SERIF = "Serif";

  /** proportional font */
  final static String FONT_SANSSERIF = "SansSerif";

  /**
   * Sorted by font ID so that getDefaultFont can take the lowest key; created by initFonts, which
   * must run before any lookup.
   */
  private TreeMap<Integer, PtocaFont> ptocaFonts = null;

  /**
   * Copied from the segment in the constructor; parseFonts reads the segment's mode directly and
   * does not consult this field.
   */
  private MODCAReaderSettings.FontMode fontRenderMode = MODCAReaderSettings.FontMode.FOCA_GLYPH;

  /*===========================================================================
   Constructors
  ===========================================================================*/
  ModcaFontFactory(Collection<ModcaStruct> structs, ModcaPageSegment inc, ReferencedResources referencedResources) {
    fontRenderMode = inc.getFontRenderMode();
    initFonts(structs, inc, referencedResources);

    // Relies on initFonts having created the map; an empty map makes getDefaultFont return null.
    if (getDefaultFont() == null) {
      // kein Font definiert -> globalen Default-Font aus Triplet 0x01 des Segments erzeugen
      initGlobalDefaultFont(inc);
    }
  }

  /*===========================================================================
   Methods
  ===========================================================================*/
  private void initGlobalDefaultFont(ModcaPageSegment inc) {
    // Triplet 0x01 holds the character set ID in bytes 0-1 and the code page ID in bytes 2-3; e.g.
    // 0x0123 and 500 give names "123" and "500". When the segment has no such triplet, no font is
    // added.
    try {
      ModcaStruct.Triplet form = inc.getTriplet0x01();
      if (form != null) {
        int charSetID = form.getInt(0, 2);
        int codePageID = form.getInt(2, 2);

        PtocaFont font = new MappedFont(inc);

        // A character set of 0xFFFF selects the "Default" names for both character set and code
        // page.
        if (charSetID == 0xFFFF) {
          font.setCharacterSetName("Default");
          font.setCodepageName("Default");
        }
        else {
          font.setCharacterSetName(Integer.toHexString(charSetID));
          font.setCodepageName(Integer.toString(codePageID));
        }

        font.setHasTriplet84(true);
        font.init();
        // Stored under 255; a failing init is logged by the catch below and leaves the map
        // unchanged.
        ptocaFonts.put(new Integer(255), font);
      }
    }
    catch (JadiceException iox) {
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.MODCAFONTFACTORY_ERROR_CREATING_DEFAULT_FONT, iox);
      }
    }
  }

  private void parseFonts(ModcaPageSegment inc, ModcaStruct struct, ReferencedResources referencedResources) {
    // The structure's code page is used both for decoding name triplets and as the code page of
    // every font in it.
    int activeCP = struct.getCodePage();

    for (List<?> repeatingGroup : struct.getRepeatingGroups()) {
      // One FontInfo per repeating group; triplets later in a group overwrite values set by
      // earlier ones.
      FontInfo font = new FontInfo();

      // MDR structures describe TrueType fonts.
      font.isTrueType = (struct.getCode() == MODCAConstants.MDR);

      Iterator<?> iteratorFont = repeatingGroup.iterator();
      while (iteratorFont.hasNext()) {
        ModcaStruct.Triplet triplet = (ModcaStruct.Triplet) iteratorFont.next();
        switch (triplet.bId) {
          case (byte) 0x8b:
            // Fontgrößen werden immer übernommen
            font.verticalFontSize = 72.0f * triplet.getInt(2, 2) / 1440.0f;
            font.horizontalFontSize = 72.0f * triplet.getInt(4, 2) / 1440.0f;
            break;
          case 0x1f:
            // Unlike 0x8b, a zero or negative size here keeps the previous value.
            float fH = 72.0f * triplet.getInt(2, 2) / 1440.0f;
            if (fH > 0) {
              font.verticalFontSize = fH;
            }
            fH = 72.0f * triplet.getInt(4, 2) / 1440.0f;
            if (fH > 0) {
              font.horizontalFontSize = fH;
            }
            break;
          case 0x25:
          case 0x1d:
            // Triplets 37 und 29 werden ignoriert
            break;
          case 0x5d:
            // Converted with the same 1440ths-to-points formula as the sizes.
            float txtRot = 72.0f * triplet.getInt(0, 2) / 1440.0f;
            if (txtRot != 0 && font.horizontalFontSize != txtRot) {
              font.horizontalFontSize = txtRot; //TODO: Wieso überschreiben wir immer die horizontale TextSize?
            }
            break;
          case 0x26: // Triplet Font Rotation
            // Rotation is stored as the raw two-byte value; -1 means no rotation triplet.
            font.rotation = triplet.getInt(0, 2);
            break;
          case 0x02:
            parseTriplet0x02(font, activeCP, triplet);
            break;
          case 0x24: // Ressourcentyp und Font-ID
            // Any type other than 0x05 throws IllegalArgumentException, which is not caught in
            // this class and leaves the constructor.
            int type = triplet.getInt(0, 1); // Resource type 0x05=font
            if (type != 0x05) {
              throw new IllegalArgumentException("Invalid resource type '" + Integer.toHexString(type) + "', 0x05 expected");
            }
            // One-byte ID at offset 1; a later triplet 0x02 of subtype 0xbe in the same group
            // replaces it.
            font.fontID = triplet.getInt(1, 1);
            break;
          default:
            if (log.isDebugEnabled()) {
              log.debug("Font Triplet: 0x" + Integer.toHexString(triplet.bId) + " - 0x" + Strings.toHex(triplet.data));
            }
        }
      }

      // Set after the triplet loop; it is part of FontInfo equality, so fonts from different code
      // pages never share a cache entry.
      font.codePage = activeCP;

      MODCAReaderSettings.FontMode realFontRenderMode = inc.getFontRenderMode();

      boolean contDecode = false;
      PtocaFont fontObj;

      // 1. Check, ob nicht evtl. bereits ein Font aus dem Cache geholt werden kann
      fontObj = (PtocaFont) PtocaFont.getCache(inc, font);
      // A cache hit is stored under this group's font ID and skips the creation loop below.
      if (fontObj != null) {
        ptocaFonts.put(new Integer(font.fontID), fontObj);
        fontObj.addReferencedResources(referencedResources);
        contDecode = true;
      }

      // 2. Versuch einen Font zu erzeugen
      boolean bTTFerror = false;
      // Collects the resources of a failed FOCA attempt so that the mapped font created on retry
      // can take them over.
      ReferencedResources r = new ReferencedResources();
      // For the FOCA modes a failure switches to MAPPED and loops once more; the loop ends when a
      // font initialises, when MAPPED fails, or when a TrueType font fails.
      while (contDecode == false) {
        fontObj = createFont(realFontRenderMode, inc, font);

        try {
          fontObj.init();
          ptocaFonts.put(new Integer(font.fontID), fontObj);
          if (bTTFerror == false) {
            fontObj.addReferencedResources(referencedResources);
          }
          else if (fontObj instanceof MappedFont) {
            ((MappedFont) fontObj).setReferencedResources(r);
            fontObj.addReferencedResources(referencedResources);
          }
          contDecode = true;

          // Only fonts whose init succeeded reach the cache, keyed by the FontInfo and sized by
          // the font's data size.
          PtocaFont.putCache(inc, fontObj, font, fontObj.getDataSize());
        }
        catch (JadiceException iox2) {
          bTTFerror = true;
          if (fontObj instanceof FocaFont) {
            fontObj.addReferencedResources(r);
          }

          if (fontObj instanceof TrueTypeFont) {
            // A failed TrueType font ends the attempt and no font is stored for this ID.
            break;
          }

          if (realFontRenderMode == MODCAReaderSettings.FontMode.MAPPED) {
            // MAPPED-Font-Rendering: Keine Alternative -> endlich schliessen
            contDecode = true;
            if (log.isErrorEnabled()) {
              log.error(ModcaLogMessages.MODCAFONTFACTORY_FONT_INITIALIZE_ERROR, iox2);
            }
          }

          if (realFontRenderMode == MODCAReaderSettings.FontMode.FOCA_GLYPH || realFontRenderMode == MODCAReaderSettings.FontMode.FOCA_RASTER) {
            // Dekodieren geht nicht, also ab auf Mapped-Rendering!
            realFontRenderMode = MODCAReaderSettings.FontMode.MAPPED;	// important: change font type!
          }
        }
      }
    }
  }

  /**
   * In FOCA modes the choice between TrueType and FOCA follows finfo.isTrueType; every other mode
   * gives a MappedFont. All FontInfo fields except fontID are copied, and init is left to the
   * caller.
   */
  private PtocaFont createFont(MODCAReaderSettings.FontMode fontRenderMode, ModcaPageSegment inc, FontInfo finfo) {
    PtocaFont fontObj = null;
    switch (fontRenderMode) {
      case FOCA_RASTER:
      case FOCA_GLYPH:
        if (finfo.isTrueType) {
          fontObj = new TrueTypeFont(inc);
        }
        else {
          fontObj = new FocaFont(inc);
        }
        break;
      default:
        fontObj = new MappedFont(inc);
    }

    fontObj.setCharacterSetName(finfo.characterSetName);
    fontObj.setCodedFontName(finfo.codedFontName);
    fontObj.setCodePage(finfo.codePage);
    fontObj.setCodepageName(finfo.codePageName);
    fontObj.setVerticalFontSize(finfo.verticalFontSize);
    fontObj.setHorizontalFontSize(finfo.horizontalFontSize);
    fontObj.setHasTriplet84(finfo.hasTriplet84);
    fontObj.setReferenceName(finfo.referenceName);
    fontObj.setRotation((finfo.rotation));
    fontObj.setFontMapper(inc.getFontMapper());

    return fontObj;
  }

  private void parseTriplet0x02(FontInfo font, int activeCP, ModcaStruct.Triplet triplet) {
    // The first data byte selects the subtype; unlisted subtypes are ignored.
    switch (triplet.getInt(0, 1)) {
      case 0x84: // numerische IDs für Code Page, Character Set und Größe
        // Code page, character set and size are two-byte values at offsets 4, 6 and 8, e.g.
        // character set 0x1A2 -> "1a2" and code page 37 -> "37"; the size is stored as is, with no
        // 1440ths conversion.
        int cp = triplet.getInt(4, 2);
        int cs = triplet.getInt(6, 2);
        int size = triplet.getInt(8, 2);
        font.characterSetName = Integer.toHexString(cs);
        font.verticalFontSize = size;
        font.codePageName = Integer.toString(cp);
        font.hasTriplet84 = true;
        break;
      case 0x85:
        try {
          CpConvert ec = CpConvert.getConv(activeCP);
          // Eight bytes from offset 2 are decoded with the active code page; if the encoding is
          // unsupported, the name keeps its previous value and an error is logged.
          font.codePageName = ec.toString(triplet.data, 2, 8);
        }
        catch (UnsupportedEncodingException iox) {
          if (log.isErrorEnabled()) {
            log.error(ModcaLogMessages.MODCAFONTFACTORY_ERROR_ENCODING_CODEPAGE_NAME);
          }
        }
        break;
      case 0x86:
        try {
          CpConvert ec = CpConvert.getConv(activeCP);
          font.characterSetName = ec.toString(triplet.data, 2, 8);
        }
        catch (UnsupportedEncodingException iox) {
          if (log.isErrorEnabled()) {
            log.error(ModcaLogMessages.MODCAFONTFACTORY_ERROR_ENCODING_CHARSET_NAME);
          }
        }
        break;
      case 0x8e: // Coded Font Name
        try {
          CpConvert ec = CpConvert.getConv(activeCP);
          font.codedFontName = ec.toString(triplet.data, 2, 8);
        }
        catch (UnsupportedEncodingException iox) {
          if (log.isErrorEnabled()) {
            log.error(ModcaLogMessages.MODCAFONTFACTORY_ERROR_ENCODING_CODEDFONT_NAME);
          }
        }
        break;
      case 0xbe: // Font-ID
        // A two-byte ID at offset 1, unlike the one-byte ID of triplet 0x24.
        font.fontID = triplet.getInt(1, 2);
        break;
      case 0xde:
        char[] namechars = null;
        // Die Konvertierung hängt von der aktiven Code Page ab. Ausnahme: 65520 und 1400-1449 UNICODE
        if ((activeCP >= 1400 && activeCP <= 1449) || (activeCP == 65520)) {
          // After the two leading bytes, each byte pair becomes one char, e.g. 10 data bytes -> 4
          // chars; an odd trailing byte is dropped by the integer division.
          namechars = new char[(triplet.data.length - 2) / 2];
          for (int i = 0; i < namechars.length; i++) {
            namechars[i] = (char) triplet.getInt(2 + (i * 2), 2);
          }
        }
        else {
          char[] temp = new char[triplet.data.length - 2];
          for (int i = 0; i < temp.length; i++) {
            temp[i] = (char) triplet.data[2 + i];
          }
          // Each remaining byte is handed to code page conversion as one char.
          namechars = ModcaEncoding.decodeWithCpSupport(activeCP, temp);
        }
        font.referenceName = new String(namechars);
        break;
    }
  }

  private void initFonts(Collection<ModcaStruct> structs, ModcaPageSegment inc, ReferencedResources referencedResources) {
    // A fresh map on each call; when several groups carry the same font ID, the later one replaces
    // the earlier.
    ptocaFonts = new TreeMap<Integer, PtocaFont>();
    Iterator<ModcaStruct> iterator = structs.iterator();
    while (iterator.hasNext()) {
      ModcaStruct struct = iterator.next();
      switch (struct.getCode()) {
        // MCF and MCF1 are handled identically; structure codes not listed are skipped.
        case MODCAConstants.MCF:
          parseFonts(inc, struct, referencedResources);
          break;
        case MODCAConstants.MCF1:
          parseFonts(inc, struct, referencedResources);
          break;
        case MODCAConstants.MDR: // TrueType-Fonts
          // Suche nach einem passenden Triplet 0x10; die Fonts werden in jedem Fall geparst
          Iterator<?> trIters = struct.getTriplets().iterator();
          while (trIters.hasNext()) {
            ModcaStruct.Triplet triplet = (ModcaStruct.Triplet) trIters.next();
            if (triplet.bId == 0x10 && triplet.getInt(1, 1) == 0x41 && triplet.getInt(13, 1) != 0x33 && triplet.getInt(13, 1) != 0x35) {
              break;
            }
          }
          parseFonts(inc, struct, referencedResources);
          break;
        default:
          // does nothing
      }
    }
  }

  /**
   * Returns the font with the lowest ID, or null when the map is empty; firstKey throws
   * NoSuchElementException in that case, which is caught here.
   */
  PtocaFont getDefaultFont() {
    PtocaFont defFont = null;
    try {
      defFont = ptocaFonts.get(ptocaFonts.firstKey());
    }
    catch (NoSuchElementException nsee) {
      // keine Fonts vorhanden
    }

    return defFont;
  }

  PtocaFont getFont(Integer id) {
    // Null for an ID that no parsed font or default font uses.
    return ptocaFonts.get(id);
  }

  @Override
  public String toString() {
    return LOG_CONTEXT;
  }

  MODCAReaderSettings.FontMode getFontRenderMode() {
    return fontRenderMode;
  }

  /**
   * After this, getDefaultFont returns null and every getFont lookup misses.
   */
  void clear() {
    ptocaFonts.clear();
  }

  /*===========================================================================
   Inner classes
  ===========================================================================*/
  public class FontInfo {
    /**
     * Fields stay null or -1 unless a triplet sets them; every field except fontID enters hashCode
     * and equals, so groups that differ only in font ID match the same cache entry.
     */
    String codedFontName = null;
    String characterSetName = null;
    String codePageName = null;
    String referenceName = null;
    int fontID = -1;
    boolean hasTriplet84 = false;
    float verticalFontSize = -1.f;
    float horizontalFontSize = -1.f;
    int rotation = -1;
    int codePage = -1;
    boolean isTrueType = false;

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((characterSetName == null) ? 0 : characterSetName.hashCode());
      result = prime * result + codePage;
      result = prime * result + ((codePageName == null) ? 0 : codePageName.hashCode());
      result = prime * result + ((codedFontName == null) ? 0 : codedFontName.hashCode());
      result = prime * result + (hasTriplet84 ? 1231 : 1237);
      // Floats are compared by bit pattern, so equals agrees with hashCode; NaN matches NaN, and
      // 0.0 and -0.0 differ.
      result = prime * result + Float.floatToIntBits(horizontalFontSize);
      result = prime * result + (isTrueType ? 1231 : 1237);
      result = prime * result + ((referenceName == null) ? 0 : referenceName.hashCode());
      result = prime * result + rotation;
      result = prime * result + Float.floatToIntBits(verticalFontSize);
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Exact class comparison, so a subclass instance is never equal to a FontInfo.
      if (getClass() != obj.getClass())
        return false;
      FontInfo other = (FontInfo) obj;
      if (characterSetName == null) {
        if (other.characterSetName != null)
          return false;
      }
      else if (!characterSetName.equals(other.characterSetName))
        return false;
      if (codePage != other.codePage)
        return false;
      if (codePageName == null) {
        if (other.codePageName != null)
          return false;
      }
      else if (!codePageName.equals(other.codePageName))
        return false;
      if (codedFontName == null) {
        if (other.codedFontName != null)
          return false;
      }
      else if (!codedFontName.equals(other.codedFontName))
        return false;
      if (hasTriplet84 != other.hasTriplet84)
        return false;
      if (Float.floatToIntBits(horizontalFontSize) != Float.floatToIntBits(other.horizontalFontSize))
        return false;
      if (isTrueType != other.isTrueType)
        return false;
      if (referenceName == null) {
        if (other.referenceName != null)
          return false;
      }
      else if (!referenceName.equals(other.referenceName))
        return false;
      if (rotation != other.rotation)
        return false;
      if (Float.floatToIntBits(verticalFontSize) != Float.floatToIntBits(other.verticalFontSize))
        return false;
      return true;
    }
  }
}
