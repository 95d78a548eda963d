/*
 * Parses a FOCA font resource (a MODCA structure with code BFN) into in-memory metrics and glyph
 * data, then serves per-character rasters, outline font bytes and font-wide measurements from it.
 * The constructor runs init, which sorts the child structures by code and then feeds them to the
 * parse methods in a fixed order: font control first, because every later parser reads its
 * technology code and repeating-group lengths, then descriptor, pattern map, orientation,
 * position, index, name map and pattern data. Rotation-dependent tables are keyed by values from
 * blockCount2Degrees, and lookups try the requested rotation, then 0, then any entry. Character
 * rasters are cut lazily from the pattern buffer and cached per character id.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the parsed sub-structures of one character set; all state is filled once during
 * construction, and only the raster cache changes afterwards.
 */
class FocaCharacterSet {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(FocaCharacterSet.class);
  private static final int FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER = 0x01;
  private static final int FONT_TECHNOLOGY_RASTER = 0x05;
  private static final int FONT_TECHNOLOGY_TYPE0 = 0x1E;
  private static final int FONT_TECHNOLOGY_TYPE1 = 0x1F;

  private FontDescriptor fontDescriptor;
  private FontControl fontControl;
  private FontPattern fontPattern;
  private FontNameMap fontNameMap;

  /**
   * Orientation groups keyed by character rotation; stays null when the font has no FNO structure.
   */
  private Map<Integer, FontOrientation> fontOrientationMap = null;
  private Map<Integer, FontPosition> fontPositionMap = null;
  
  /**
   * One GCGID-to-metrics map per FNI structure, keyed by blockCount2Degrees of the structure's
   * position (first 0, second 11520, and so on).
   */
  private Map<Integer, Map<String, FontIndex>> fontIndexMap = null;
  /**
   * Box size and pattern offset per index entry; FontIndex.fnmCnt selects the element.
   */
  private RasterFontPatternMap[] rasterFontPatternMap = null;

  /**
   * Cache of rasters already cut from the pattern data, keyed by the character id passed to
   * getCharacterRaster; failed lookups are not stored.
   */
  private final Map<String, FocaCharacterRaster> rasterMap = new HashMap<String, FocaCharacterRaster>();

  private String charsetName;
  /**
   * Rotation key used first by getCharacterMetric, getSpaceIncrement and getFontPosition before
   * they fall back to 0 or another entry.
   */
  private final int requestedRotation;

  /**
   * Parsing happens entirely here; a structure whose code is not BFN leaves every table null.
   */
  FocaCharacterSet(final ModcaStruct struct, final int rotation) throws IOException {
    this.requestedRotation = rotation;

    init(struct);
  }

  /**
   * Returns null both when the font has no name map and when the GCGID has no entry; the map is
   * only built for Type 0 and Type 1 outline fonts.
   */
  String getGCGID2CharacterNameMapping(final String gcgId) {
    if (this.fontNameMap == null) {
      return null;
    }

    return (this.fontNameMap.gcgid2charName.get(gcgId));
  }

  @Override
  public String toString() {
    return "FocaCharacterSet[" + this.charsetName + "]";
  }

  boolean isOutlineFont() {
    // Only the two outline technology codes count; both raster codes fall to isRasterFont instead.
    return (this.fontControl.patTech == FONT_TECHNOLOGY_TYPE0 || this.fontControl.patTech == FONT_TECHNOLOGY_TYPE1);
  }

  /**
   * For Type 0 this is the whole OFL data including its header; for Type 1 it starts after the
   * header of the first pattern record.
   */
  byte[] getOutlineFontData() {
    return fontPattern.objData;
  }

  /**
   * Synchronized so concurrent callers share one cache entry per id. The raster is built by
   * looking up the character's index entry, following fnmCnt into the pattern map for box size and
   * offset, and copying the matching slice of the pattern buffer. Any missing piece or
   * out-of-range slice yields null, which is not cached, so the next call retries the same
   * lookups.
   */
  synchronized FocaCharacterRaster getCharacterRaster(final String rtAndId) {
    FocaCharacterRaster fcr = this.rasterMap.get(rtAndId);
    if (fcr != null) {
      return (fcr);
    }
    else {
      // character raster not in cache
      // build up the character raster for this character
      if (this.fontPattern == null) {
        if (log.isDebugEnabled()) {
          log.debug("Raster pattern == null");
        }
        return (null);
      }

      final FontIndex fi = getCharacterMetric(rtAndId);
      if (fi == null) {
        // no index or pattern data for this character. So no raster
        // available
        if (log.isDebugEnabled()) {
          log.debug("Font index == null for character id [" + rtAndId + "]");
        }
        return (null);
      }
      else if (this.fontPattern.patternData == null) {
        return null;
      }

      final int baseOset = fi.baseOset;
      final int ascendHt = fi.ascendHt;
      final int descendDp = fi.descendDp;
      final int fnmCnt = fi.fnmCnt;

      // fnmCnt comes straight from the file, so it is range-checked against the pattern map before
      // indexing.
      if (this.rasterFontPatternMap == null || fnmCnt < 0 || fnmCnt >= this.rasterFontPatternMap.length) {
        if (log.isDebugEnabled()) {
          log.debug("No raster pattern map entry for character id [" + rtAndId + "]");
        }
        return null;
      }

      final RasterFontPatternMap rfpm = this.rasterFontPatternMap[fnmCnt];

      final int boxw = rfpm.charBoxWd;
      final int boxh = rfpm.charBoxHt;

      // Rows are padded to whole bytes: a 10-pixel-wide box gives bytew 16, and with a height of
      // 12 the slice is 16 * 12 / 8 = 24 bytes.
      final int bytew = (boxw + 7) / 8 * 8;
      final long size = (long) bytew * boxh / 8;
      // The map stores offsets in pattern-alignment units, so multiplying by the alignment size
      // gives a byte offset; long arithmetic keeps large values from wrapping before the bounds
      // check.
      final long patternOffset = (long) rfpm.patDOset * this.fontControl.getPatterAlignmentSize();

      // Rejects slices that would read past the assembled pattern buffer, so the arraycopy below
      // cannot throw.
      if (patternOffset < 0 || size < 0 || patternOffset + size > this.fontPattern.patternData.length) {
        if (log.isDebugEnabled()) {
          log.debug("Raster pattern out of range for character id [" + rtAndId + "]");
        }
        return null;
      }

      final int sz = (int) size;

      final byte[] data = new byte[sz];

      final int patDOset = (int) patternOffset;

      System.arraycopy(this.fontPattern.patternData, patDOset, data, 0, sz);

      // The raster receives the unscaled pattern offset and alignment size separately, in addition
      // to the copied bytes and the baseline metrics from the index entry.
      fcr = new FocaCharacterRaster(boxw, boxh, rfpm.patDOset, this.fontControl.getPatterAlignmentSize(), data, baseOset, ascendHt,
          descendDp);
      this.rasterMap.put(rtAndId, fcr);
    }

    return fcr;
  }

  /**
   * Chooses the FNI map for the requested rotation, else the one for rotation 0, else whichever
   * key the HashMap iterates first; that last choice depends on HashMap ordering, not file order.
   * Returns null when the chosen map lacks the id.
   */
  FontIndex getCharacterMetric(final String rtAndId) {
    Map map = this.fontIndexMap.get(this.requestedRotation);
    if (map == null) {
      // fall back to the index for rotation 0
      map = this.fontIndexMap.get(0);
      if (map == null) {

        // fall back to the first available index
        if (this.fontIndexMap.isEmpty()) {
          // Reached when no FNI structure was parsed at all; a null fontIndexMap instead fails on
          // the first get.
          throw new IllegalArgumentException("No font index (FNI) definition found");
        }

        final Integer firstKey = this.fontIndexMap.keySet().iterator().next();
        map = this.fontIndexMap.get(firstKey);
      }
    }

    return ((FontIndex) map.get(rtAndId));
  }

  String getName() {
    return this.charsetName;
  }

  int getFontSize() {
    // Nominal point size is stored in tenths, so 120 gives 12; integer division drops the
    // remainder, so 125 also gives 12.
    return (this.fontDescriptor.nomPtSize / 10);
  }

  String getTypeFaceDesc() {
    return this.fontDescriptor.typeFcDesc;
  }

  int getWeigthClass() {
    return this.fontDescriptor.ftWtClass;
  }

  int getNomPtSize() {
    return (this.fontDescriptor.nomPtSize);
  }

  boolean isItalic() {
    return (this.fontDescriptor.isItalic());
  }

  boolean isUnderscored() {
    return (this.fontDescriptor.isUnderscored());
  }

  boolean isSolid() {
    return (this.fontDescriptor.isSolid());
  }

  boolean isOverstruck() {
    return (this.fontDescriptor.isOverstruck());
  }

  int getXUnitBase() {
    return this.fontControl.xUnitBase;
  }

  int getYUnitBase() {
    return this.fontControl.yUnitBase;
  }

  int getXFTUnits() {
    return this.fontControl.xftUnits;
  }

  int getYFTUnits() {
    return this.fontControl.yftUnits;
  }

  int getResXUBase() {
    return this.fontControl.resXUBase;
  }

  int getResYUBase() {
    return this.fontControl.resYUBase;
  }

  int getXFRUnits() {
    return (this.fontControl.xfrUnits);
  }

  int getYFRUnits() {
    return (this.fontControl.yfrUnits);
  }

  int getSize() {
    // Estimate of the set's footprint: 1000 plus twice the raster pattern byte count plus the
    // outline pattern byte count, e.g. 5000 raster bytes and no outline data give 11000.
    return (1000 + 2 * this.fontControl.rPatDCnt + this.fontControl.oPatDCnt);
  }

  // === private methods ===

  private void parseFontDescriptor(final byte[] fnd, final CpConvert conv) throws UnsupportedEncodingException {
    // there should be only one FND substructure
    if (this.fontDescriptor == null) {
      this.fontDescriptor = new FontDescriptor();
    }
    else {
      throw new IllegalArgumentException("Font descriptor already parsed");
    }

    int offset = 0;
    // Type Face Descriptor TRIPLET
    // FC_typeface_descriptor
    this.fontDescriptor.typeFcDesc = conv.toString(fnd, offset, 32).trim();
    offset += 32;

    // R FN_font_weight_class
    this.fontDescriptor.ftWtClass = BinaryReader.getIntFromUBIN(fnd, offset, 1);
    offset += 1;

    // R FN_font_width_class
    this.fontDescriptor.ftWdClass = BinaryReader.getIntFromUBIN(fnd, offset, 1);
    offset += 1;

    // R FN_maximum_point_size
    this.fontDescriptor.maxPtSize = BinaryReader.getIntFromUBIN(fnd, offset, 2);
    offset += 2;

    // R FN_nominal_point_size
    this.fontDescriptor.nomPtSize = BinaryReader.getIntFromUBIN(fnd, offset, 2);
    offset += 2;

    // R FN_minimum_point_size
    this.fontDescriptor.minPtSize = BinaryReader.getIntFromUBIN(fnd, offset, 2);
    offset += 2;
    // Unbounded-box descriptors skip to byte 48 for direction and rotation fields; other
    // technologies carry horizontal sizes and design class in bytes 40 to 48 instead.
    if (this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER) {
      offset = 48;

      // R FN_text_orientation_parameter
      this.fontDescriptor.printDirection = BinaryReader.getIntFromUBIN(fnd, offset, 2);
      offset += 2;

      // R FN_second_dbl_byte_font_inline_direction
      this.fontDescriptor.secondDoubleByteFontInlineDirection = BinaryReader.getIntFromUBIN(fnd, offset, 2);
      // The offset advances by 4 although only 2 bytes are read, so character rotation comes from
      // bytes 54 and 55.
      offset += 4;

      // R FN_character_rotation
      this.fontDescriptor.characterRotation = BinaryReader.getIntFromUBIN(fnd, offset, 2);
      // Likewise advances by 4, placing the last direction field at bytes 58 and 59.
      offset += 4;

      // R FN_second_dbl_byte_font_character_inline_direction
      this.fontDescriptor.secondDoubleByteFontCharacterDirection = BinaryReader.getIntFromUBIN(fnd, offset, 2);
    }
    else {
      // R FN_maximum_horizontal_size
      this.fontDescriptor.maxHSize = BinaryReader.getIntFromUBIN(fnd, offset, 2);
      offset += 2;

      // R FN_nominal_horizontal_size
      this.fontDescriptor.nomHSize = BinaryReader.getIntFromUBIN(fnd, offset, 2);
      offset += 2;

      // R FN_minimum_horizontal_size
      this.fontDescriptor.minHSize = BinaryReader.getIntFromUBIN(fnd, offset, 2);
      offset += 2;

      // R FN_design_class
      this.fontDescriptor.dsnGenCls = BinaryReader.getIntFromUBIN(fnd, offset, 1);
      offset += 1;

      // R FN_design_subclass
      this.fontDescriptor.dsnSubCls = BinaryReader.getIntFromUBIN(fnd, offset, 1);
      offset += 1;

      // R FN_design_special_group
      this.fontDescriptor.dsnSpcGrp = BinaryReader.getIntFromUBIN(fnd, offset, 1);
    }
    // Both branches rejoin at byte 64 for the descriptor flags.
    offset = 64;

    // R0 FN_default_descriptor_flags
    this.fontDescriptor.ftDsFlags = BinaryReader.getIntFromUBIN(fnd, offset, 1);
    // Underscore metrics at bytes 69 to 73 exist only in the unbounded-box layout; other layouts
    // read the graphic system id at bytes 76 and 77.
    if (this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER) {
      offset = 69;

      // underscore width, integral part
      this.fontDescriptor.underscoreWidthNumberPortion = BinaryReader.getIntFromUBIN(fnd, offset, 2);
      offset += 2;

      // underscore width, fractional part
      this.fontDescriptor.underscoreWidthFractionalPortion = BinaryReader.getIntFromUBIN(fnd, offset, 1);
      offset += 1;

      // underscore position
      this.fontDescriptor.underscorePosition = BinaryReader.getIntFromSBIN(fnd, offset, 2);
    }
    else {
      offset = 76;

      // R FN_global_coded_graphic_system_id
      this.fontDescriptor.gcsgid = BinaryReader.getIntFromUBIN(fnd, offset, 2);
    }

    // The first GCSGID at bytes 78 and 79 is optional and read only when the record is long
    // enough.
    if (fnd.length >= 80) {
      // R FN_first_global_coded_graphic_system_id
      this.fontDescriptor.fgid = BinaryReader.getIntFromUBIN(fnd, 78, 2);
    }
  }

  /**
   * Parses the FNC record, whose repeating-group lengths and technology code drive every other
   * parser. The fields past byte 0x16 are optional: each is read only when the record reaches its
   * end, and a shorter record leaves the rest at their FontControl defaults.
   */
  private void parseFontControl(final byte[] fnc) {
    if (this.fontControl == null) {
      this.fontControl = new FontControl();
    }
    else {
      throw new IllegalArgumentException("Font control already parsed");
    }
    // Byte 0 is skipped; the technology code is byte 1 and the flags byte 3.
    int offset = 1;

    // font technology
    // CP_font_technology
    this.fontControl.patTech = BinaryReader.getIntFromUBIN(fnc, offset, 1);
    if (this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER) {
      if (log.isDebugEnabled()) {
        log.debug("Unbounded box font detected");
      }
    }
    offset += 2;

    // font flags
    this.fontControl.fntFlags = BinaryReader.getIntFromUBIN(fnc, offset, 1);

    offset += 1;
    // x-axis unit base
    this.fontControl.xUnitBase = BinaryReader.getIntFromUBIN(fnc, offset, 1);

    offset += 1;
    // y-axis unit base
    this.fontControl.yUnitBase = BinaryReader.getIntFromUBIN(fnc, offset, 1);

    offset += 1;
    // x-axis units per em
    this.fontControl.xftUnits = BinaryReader.getIntFromUBIN(fnc, offset, 2);

    offset += 2;
    // y-axis units per em
    this.fontControl.yftUnits = BinaryReader.getIntFromUBIN(fnc, offset, 2);

    offset += 2;
    // maximum character box width
    this.fontControl.maxBoxWd = BinaryReader.getIntFromUBIN(fnc, offset, 2);

    offset += 2;
    // maximum character box height
    this.fontControl.maxBoxHt = BinaryReader.getIntFromUBIN(fnc, offset, 2);

    offset += 2;
    // font orientation (FNO) repeating group length
    this.fontControl.fnoRGLen = BinaryReader.getIntFromUBIN(fnc, offset, 1);

    offset += 1;
    // font FNI repeating group length
    this.fontControl.fniRGLen = BinaryReader.getIntFromUBIN(fnc, offset, 1);

    offset += 1;
    // Byte 16 is the pattern alignment code; getPatterAlignmentSize turns it into the byte
    // multiplier used for raster offsets.
    this.fontControl.patAlign = BinaryReader.getIntFromUBIN(fnc, offset, 1);

    offset += 1;
    // raster pattern data count
    this.fontControl.rPatDCnt = BinaryReader.getIntFromUBIN(fnc, offset, 3);

    offset += 3;
    // At byte 20 the layouts split: unbounded-box fonts store a 2-byte uniform inline offset,
    // others the FNP and FNM group lengths at bytes 20 and 21.
    if (this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER) {
      // uniform inline offset
      this.fontControl.uniformInlineOffset = BinaryReader.getIntFromUBIN(fnc, offset, 2);
    }
    else {
      // font position (FNP) repeating group length
      this.fontControl.fnpRGLen = BinaryReader.getIntFromUBIN(fnc, offset, 1);

      offset += 1;
      this.fontControl.fnmRGLen = BinaryReader.getIntFromUBIN(fnc, offset, 1);
    }
    // Records of 22 bytes or fewer stop here, before the resolution fields.
    if (fnc.length <= 0x16) {
      return;
    }

    offset = 0x16;
    // horizontal units per em for font resolution
    this.fontControl.resXUBase = BinaryReader.getIntFromUBIN(fnc, offset, 1);

    offset += 1;
    // vertical units per em for font resolution
    if (fnc.length < 0x18) {
      return;
    }
    this.fontControl.resYUBase = BinaryReader.getIntFromUBIN(fnc, offset, 1);

    offset += 1;
    // horizontal font resolution
    if (fnc.length < 0x1A) {
      return;
    }
    this.fontControl.xfrUnits = BinaryReader.getIntFromUBIN(fnc, offset, 2);

    offset += 2;
    // vertical font resolution
    if (fnc.length < 0x1C) {
      return;
    }
    this.fontControl.yfrUnits = BinaryReader.getIntFromUBIN(fnc, offset, 2);

    offset += 2;
    // explicit font outline patterns
    if (fnc.length < 0x20) {
      return;
    }
    // Outline pattern count occupies bytes 28 to 31; the name-map fields then resume at byte 0x23.
    this.fontControl.oPatDCnt = BinaryReader.getIntFromUBIN(fnc, offset, 4);

    offset = 0x23;
    // FNN RepeatingGroupLength
    if (fnc.length < 0x24) {
      return;
    }
    this.fontControl.fnnRGLen = BinaryReader.getIntFromUBIN(fnc, offset, 1);

    offset += 1;
    if (fnc.length < 0x28) {
      return;
    }
    this.fontControl.fnnDCnt = BinaryReader.getIntFromUBIN(fnc, offset, 4);

    offset += 4;
    if (fnc.length < 0x2A) {
      return;
    }
    this.fontControl.fnnMapCnt = BinaryReader.getIntFromUBIN(fnc, offset, 2);
  }

  /**
   * Splits the FNM record into fixed groups of fnmRGLen bytes, each giving box width, box height
   * and a 4-byte pattern offset. The minimum of 8 guarantees those reads fit in one group; a
   * trailing partial group is ignored, e.g. 20 bytes with groups of 8 give 2 entries.
   */
  private void parseRasterFontPatternMap(final byte[] fnm) {
    final int offset = 0;

    final int fnmRGL = this.fontControl.fnmRGLen;
    if (fnmRGL < 8) {
      throw new IllegalArgumentException("Invalid raster font pattern map repeating group length: " + fnmRGL);
    }
    final int cnt = fnm.length / fnmRGL;

    this.rasterFontPatternMap = new RasterFontPatternMap[cnt];

    for (int i = 0; i < this.rasterFontPatternMap.length; ++i) {
      // character box width - 1 in UnitBase of the font
      int w = BinaryReader.getIntFromUBIN(fnm, offset + i * fnmRGL + 0x00, 2);
      // character box height - 1 in UnitBase of the font
      int h = BinaryReader.getIntFromUBIN(fnm, offset + i * fnmRGL + 0x02, 2);
      // character pattern offset measured in units of Pattern Alignment
      int pdofs = BinaryReader.getIntFromUBIN(fnm, offset + i * fnmRGL + 0x04, 4);

      // given values for size and height are always 1 less then the size.
      // so we need to increase them.
      ++w;
      // The file stores width and height minus one, so a stored 9 becomes a 10-pixel box.
      ++h;

      final RasterFontPatternMap rfpm = new RasterFontPatternMap();
      rfpm.charBoxWd = w;
      rfpm.charBoxHt = h;
      rfpm.patDOset = pdofs;

      this.rasterFontPatternMap[i] = rfpm;
    }
  }

  /**
   * Reads FNO groups of fnoRGLen bytes while a whole group fits; a second FNO throws. The
   * orientation key is each group's own rotation field, except for unbounded-box fonts, whose
   * groups all go under the descriptor's character rotation, so a later group replaces an earlier
   * one there.
   */
  private void parseFontOrientation(final byte[] fno) {
    if (this.fontOrientationMap != null) {
      throw new IllegalArgumentException("Font orientation already parsed");
    }

    this.fontOrientationMap = new HashMap<Integer, FontOrientation>();

    int offset = 0;

    while (offset + this.fontControl.fnoRGLen <= fno.length) {
      // a triplet repeating group
      FontOrientation fo = new FontOrientation();

      if (this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER) {
        fo.textOrientation = BinaryReader.getIntFromUBIN(fno, offset + 0x00, 4);
      }
      else {
        // character rotation
        fo.charRot = BinaryReader.getIntFromUBIN(fno, offset + 0x02, 2);
      }
      // maximum baseline offset in UnitBase
      fo.maxBOset = BinaryReader.getIntFromSBIN(fno, offset + 0x04, 2);
      // maximum character increment in units of Font Resolution
      fo.maxCharInc = BinaryReader.getIntFromUBIN(fno, offset + 0x06, 2);
      // default space character increment in units of Font Resolution
      fo.spCharInc = BinaryReader.getIntFromUBIN(fno, offset + 0x08, 2);
      // maximum baseline extent in units of Font Resolution
      fo.maxBExt = BinaryReader.getIntFromUBIN(fno, offset + 0x0A, 2);
      // Font Orientation Flags
      fo.orntFlgs = BinaryReader.getIntFromUBIN(fno, offset + 0x0C, 1);
      // 1em space character in units of Font Resolution
      fo.emSpInc = BinaryReader.getIntFromUBIN(fno, offset + 0x0E, 2);
      // figure space character increment in units of Font Resolution
      fo.figSpInc = BinaryReader.getIntFromUBIN(fno, offset + 0x12, 2);
      // optimal default character increment in units of Font Resolution
      fo.nomCharInc = BinaryReader.getIntFromUBIN(fno, offset + 0x14, 2);
      // default baseline increment in units of Font Resolution
      fo.defBInc = BinaryReader.getIntFromUBIN(fno, offset + 0x16, 2);

      // Minimum ascender space is only present when the group is longer than 24 bytes.
      if (this.fontControl.fnoRGLen > 0x18) {
        // minimum ascender space in UnitBase
        fo.minASp = BinaryReader.getIntFromSBIN(fno, offset + 0x18, 2);
      }

      if (this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER) {
        this.fontOrientationMap.put(this.fontDescriptor.characterRotation, fo);
      }
      else {
        this.fontOrientationMap.put(fo.charRot, fo);
      }
      offset += this.fontControl.fnoRGLen;

      // A zero group length would never advance the offset, so the loop stops after one pass.
      if (this.fontControl.fnoRGLen == 0) {
        break;
      }
    }
  }

  /**
   * Reads FNP groups in file order and keys the n-th group by blockCount2Degrees(n), so a fifth
   * group throws IllegalArgumentException.
   */
  private void parseFontPosition(final byte[] fnp) {
    if (this.fontPositionMap != null) {
      throw new IllegalArgumentException("Font position already parsed");
    }

    this.fontPositionMap = new HashMap<Integer, FontPosition>();

    int offset = 0;
    int index = 0;

    while (offset + this.fontControl.fnpRGLen <= fnp.length) {
      ++index;

      // triplet repeating group
      final FontPosition fp = new FontPosition();

      // nominal lower case height in units of UnitBase
      fp.lcHeigth = BinaryReader.getIntFromSBIN(fnp, offset + 0x02, 2);
      // cap-M height in units of UnitBase
      fp.capMHt = BinaryReader.getIntFromSBIN(fnp, offset + 0x04, 2);
      // maximum ascender height in units of UnitBase
      fp.maxAscHt = BinaryReader.getIntFromSBIN(fnp, offset + 0x06, 2);
      // maximum descender depth in units of UnitBase
      fp.maxDesDp = BinaryReader.getIntFromSBIN(fnp, offset + 0x08, 2);

      // Underscore width, fraction and position sit at bytes 0x11 to 0x15 and are read only from
      // groups longer than 0x11.
      if (this.fontControl.fnpRGLen > 0x11) {
        // Underscore width in units of UnitBase
        fp.uscoreWd = BinaryReader.getIntFromUBIN(fnp, offset + 0x11, 2);
        fp.uscoreWdf = BinaryReader.getIntFromUBIN(fnp, offset + 0x13, 1);
        // Underscore position
        fp.uscorePos = BinaryReader.getIntFromSBIN(fnp, offset + 0x14, 2);
      }

      this.fontPositionMap.put(blockCount2Degrees(index), fp);

      offset += this.fontControl.fnpRGLen;

      // Same guard as in parseFontOrientation: a zero group length would otherwise loop forever.
      if (this.fontControl.fnpRGLen == 0) {
        break;
      }
    }
  }

  /**
   * Called once per FNI structure; each call builds one GCGID-to-metrics map and adds it under the
   * next rotation key, so a fifth FNI throws. Optional fields are read only when the group is long
   * enough to hold them. For unbounded-box fonts it also builds the raster pattern map from the
   * index itself, which requires fontOrientationMap to be filled, as init guarantees by parsing
   * FNO first.
   */
  private void parseFontIndex(final byte[] fni, final CpConvert conv) throws UnsupportedEncodingException {
    if (this.fontIndexMap == null) {
      this.fontIndexMap = new HashMap<Integer, Map<String, FontIndex>>();
    }

    final Map<String, FontIndex> fontIndexAsMap = new HashMap<String, FontIndex>();

    // A non-positive group length with data present would stall or divide by zero below, so it is
    // rejected up front.
    if (this.fontControl.fniRGLen <= 0 && fni.length > 0) {
      throw new IllegalArgumentException("Invalid font index repeating group length: " + this.fontControl.fniRGLen);
    }

    if (this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER) {
      // For unbounded-box fonts each FNI call allocates a fresh pattern map, replacing the one
      // from the FNM record or from an earlier FNI.
      this.rasterFontPatternMap = new RasterFontPatternMap[fni.length / this.fontControl.fniRGLen];
    }

    for (int offset = 0; offset < fni.length; offset += this.fontControl.fniRGLen) {
      // FNI
      final FontIndex fi = new FontIndex();

      fi.gcgid = conv.toString(fni, offset + 0x00, 8);
      fi.charInc = BinaryReader.getIntFromUBIN(fni, offset + 0x08, 2);

      // The advance width defaults to the character increment and is replaced only when the group
      // carries bytes 0x14 and 0x15.
      fi.bSpace = fi.charInc;

      if (this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER) {
        if (this.fontControl.fniRGLen > 0xA) {
          // character box width - 1 in units of UBase
          fi.charBoxWidth = BinaryReader.getIntFromUBIN(fni, offset + 0xA, 2);
        }
        if (this.fontControl.fniRGLen > 0xC) {
          // character box height - 1 in units of UBase
          fi.charBoxHeight = BinaryReader.getIntFromUBIN(fni, offset + 0xC, 2);
        }
        if (this.fontControl.fniRGLen > 0xE) {
          // character pattern data address measured in units of Pattern
          // Alignment
          fi.patternDataAddress = BinaryReader.getIntFromUBIN(fni, offset + 0xE, 4);
        }
      }
      else {
        if (this.fontControl.fniRGLen > 0xA) {
          // distance from baseline to top of character raster in units of
          // Resolution
          fi.ascendHt = BinaryReader.getIntFromSBIN(fni, offset + 0xA, 2);
        }
        if (this.fontControl.fniRGLen > 0xC) {
          // distance from baseline to bottom of character raster in units of
          // Resolution
          fi.descendDp = BinaryReader.getIntFromSBIN(fni, offset + 0xC, 2);
        }
        if (this.fontControl.fniRGLen > 0x10) {
          fi.fnmCnt = BinaryReader.getIntFromUBIN(fni, offset + 0x10, 2);
        }
      }
      if (this.fontControl.fniRGLen > 0x12) {
        // leading side bearing in units of UBase
        fi.aSpace = BinaryReader.getIntFromSBIN(fni, offset + 0x12, 2);
      }
      if (this.fontControl.fniRGLen > 0x14) {
        // overall glyph advance width in units of UBase
        fi.bSpace = BinaryReader.getIntFromUBIN(fni, offset + 0x14, 2);
      }
      if (this.fontControl.fniRGLen > 0x16) {
        // trailing side bearing in units of UnitBase
        fi.cSpace = BinaryReader.getIntFromSBIN(fni, offset + 0x16, 2);
      }
      if (this.fontControl.fniRGLen > 0x1A) {
        // character baseline offset in units of Resolution
        fi.baseOset = BinaryReader.getIntFromSBIN(fni, offset + 0x1A, 2);
      }
      // GCGIDs are the map keys, so a repeated GCGID keeps the later group.
      fontIndexAsMap.put(fi.gcgid, fi);

      if (this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER) {
        // rasterFontPatternMap
        final int fnmCnt = offset / this.fontControl.fniRGLen;
        fi.fnmCnt = fnmCnt;

        final int charBoxW = fi.charBoxWidth;
        final int charBoxH = fi.charBoxHeight;
        final int patDOsest = fi.patternDataAddress;

        final RasterFontPatternMap rfpm = new RasterFontPatternMap();
        rfpm.charBoxWd = charBoxW + 1;
        rfpm.charBoxHt = charBoxH + 1;

        // the baseline offset is taken from the font orientation
        final FontOrientation fontOrientation = this.fontOrientationMap.get(this.fontDescriptor.characterRotation);
        // Every unbounded-box glyph takes the same baseline offset, the maximum from the
        // orientation stored under the descriptor's character rotation, overriding any value read
        // above.
        fi.baseOset = fontOrientation.maxBOset;

        rfpm.patDOset = patDOsest;

        this.rasterFontPatternMap[fnmCnt] = rfpm;
      }
    }

    this.fontIndexMap.put(blockCount2Degrees(this.fontIndexMap.keySet().size() + 1), fontIndexAsMap);
  }

  /**
   * Assembles pattern data across all FNG records, tracking the write position in dataOffset. The
   * first record creates the buffer: raster fonts get rPatDCnt bytes, Type 0 gets oflLen bytes
   * filled from the very start of the first record, header included, and Type 1 gets oflLen minus
   * the header, with the header stripped from the first record. Every later record is appended
   * whole, and overflow of the declared size throws.
   */
  private void parseFontPattern(final byte[] fnp, final CpConvert conv) throws UnsupportedEncodingException {
    if (this.fontPattern == null) {
      this.fontPattern = new FontPattern();

      if (this.isOutlineFont()) {
        // Length of OFL Data
        this.fontPattern.oflLen = BinaryReader.getIntFromUBIN(fnp, 0x00, 4);

        // Data Checksum
        this.fontPattern.checksum = BinaryReader.getIntFromUBIN(fnp, 0x04, 4);

        // Length of OFL_TID
        this.fontPattern.tidLen = BinaryReader.getIntFromUBIN(fnp, 0x08, 2);

        // The header holds oflLen (4 bytes), checksum (4) and tidLen (2); tidLen counts its own 2
        // bytes, so the descriptor text spans tidLen - 2 bytes from 0x0A.
        if (this.fontPattern.tidLen < 2 || 0x0A + this.fontPattern.tidLen - 2 > fnp.length) {
          throw new IllegalArgumentException("Invalid OFL_TID length: " + this.fontPattern.tidLen);
        }

        // object descriptor
        this.fontPattern.objDesc = conv.toString(fnp, 0x0A, this.fontPattern.tidLen - 2).trim();

        if (this.fontControl.patTech == FONT_TECHNOLOGY_TYPE0) {
          // Length of OFL_ORU
          this.fontPattern.oDescLen = BinaryReader.getIntFromUBIN(fnp, 0x0A + this.fontPattern.tidLen - 2, 2);

          // The declared OFL data, header included, is collected from all pattern records.
          this.fontPattern.objData = new byte[this.fontPattern.oflLen];
        }
        else if (this.fontControl.patTech == FONT_TECHNOLOGY_TYPE1) {
          // The Type 1 body starts right after the header, at 8 + tidLen; with tidLen 10 that is
          // byte 18.
          final int offset = 8 + this.fontPattern.tidLen;

          // The second test reduces to the first record being longer than oflLen, which would
          // overrun the body buffer.
          if (this.fontPattern.oflLen < offset || fnp.length - offset > this.fontPattern.oflLen - offset) {
            throw new IllegalArgumentException("Invalid OFL data length: " + this.fontPattern.oflLen);
          }

          this.fontPattern.objData = new byte[this.fontPattern.oflLen - offset];

          System.arraycopy(fnp, offset, this.fontPattern.objData, this.fontPattern.dataOffset, fnp.length - offset);

          this.fontPattern.dataOffset += fnp.length - offset;
          // Returns so the generic append below does not copy the first record a second time.
          return;
        }
      }
      else {
        this.fontPattern.patternData = new byte[this.fontControl.rPatDCnt];
      }
    }

    if (this.isOutlineFont()) {
      // Later records must fit in the space left after dataOffset, otherwise the copy would
      // overrun the declared length.
      if (fnp.length > this.fontPattern.objData.length - this.fontPattern.dataOffset) {
        throw new IllegalArgumentException("Font pattern data exceeds declared length");
      }
      System.arraycopy(fnp, 0, this.fontPattern.objData, this.fontPattern.dataOffset, fnp.length);

      this.fontPattern.dataOffset += fnp.length;
    }
    else {
      if (fnp.length > this.fontPattern.patternData.length - this.fontPattern.dataOffset) {
        throw new IllegalArgumentException("Font pattern data exceeds declared length");
      }
      System.arraycopy(fnp, 0, this.fontPattern.patternData, this.fontPattern.dataOffset, fnp.length);

      this.fontPattern.dataOffset += fnp.length;
    }
  }

  /**
   * Concatenates FNN records into one buffer of fnnDCnt bytes for initFontNameMap to decode after
   * all records are in; overflow of the declared count throws.
   */
  private void parseFontNameMap(final byte[] fnn) {
    if (this.fontNameMap == null) {
      this.fontNameMap = new FontNameMap();

      this.fontNameMap.data = new byte[this.fontControl.fnnDCnt];
    }

    if (fnn.length > this.fontNameMap.data.length - this.fontNameMap.dataOffset) {
      throw new IllegalArgumentException("Font name map data exceeds declared length");
    }

    System.arraycopy(fnn, 0, this.fontNameMap.data, this.fontNameMap.dataOffset, fnn.length);

    this.fontNameMap.dataOffset += fnn.length;
  }

  /**
   * Decodes the assembled name map for outline fonts: 2 leading bytes, then fnnMapCnt entries of
   * fnnRGLen bytes, then the name strings. Each entry holds an 8-byte GCGID and a 4-byte
   * big-endian offset, measured from the start of the buffer, to a length-prefixed character name.
   */
  private void initFontNameMap() {
    if (this.fontNameMap != null && (this.fontControl.patTech == FONT_TECHNOLOGY_TYPE0 || this.fontControl.patTech == FONT_TECHNOLOGY_TYPE1)) {
      final int mapLen = this.fontControl.fnnRGLen * this.fontControl.fnnMapCnt;
      final int dataLen = this.fontNameMap.data.length - 2 - mapLen;

      // Each entry reads 12 bytes, so shorter groups are rejected, as is a map region larger than
      // the buffer.
      if (dataLen < 0 || (this.fontControl.fnnMapCnt > 0 && this.fontControl.fnnRGLen < 12)) {
        throw new IllegalArgumentException("Invalid font name map");
      }

      final byte[] mapData = new byte[mapLen];
      System.arraycopy(this.fontNameMap.data, 2, mapData, 0, mapData.length);

      final byte[] data = new byte[dataLen];
      System.arraycopy(this.fontNameMap.data, 2 + mapLen, data, 0, data.length);

      // The raw buffer is dropped once split, leaving only the decoded map.
      this.fontNameMap.data = null;

      this.fontNameMap.gcgid2charName = new HashMap<String, String>();

      for (int i = 0; i < this.fontControl.fnnMapCnt; ++i) {
        final int offset = i * this.fontControl.fnnRGLen;

        char[] gcgid = new char[8];
        for (int j = 0; j < gcgid.length; ++j) {
          gcgid[j] = (char) (mapData[offset + j] & 0xFF);
        }

        ModcaEncoding conv = new ModcaEncoding(500);
        String gcgidS = new String(conv.decode(gcgid));

        int romanOffset = (mapData[offset + 8] & 0xFF) << 24 | (mapData[offset + 9] & 0xFF) << 16 | (mapData[offset + 10] & 0xFF) << 8
            | (mapData[offset + 11] & 0xFF) << 0;

        // Offset of character name string adjusted to be an index into
        // OFL_RNS, relative to the first character name string.
        romanOffset -= (2 + mapLen);

        if (romanOffset < 0 || romanOffset >= data.length) {
          throw new IllegalArgumentException("Invalid character name offset in font name map");
        }
        // The length byte counts itself, so a stored 6 means 5 name characters follow.
        final int charNameLen = (data[romanOffset] & 0xFF) - 1;
        if (charNameLen < 0 || charNameLen > data.length - romanOffset - 1) {
          throw new IllegalArgumentException("Invalid character name length in font name map");
        }

        final char[] charNameR = new char[charNameLen];
        for (int j = 0; j < charNameR.length; ++j) {
          charNameR[j] = (char) (data[romanOffset + 1 + j] & 0xFF);
        }

        conv = new ModcaEncoding(1252);
        final String charName = new String(conv.decode(charNameR));

        this.fontNameMap.gcgid2charName.put(gcgidS, charName);
      }
    }
  }

  /**
   * Maps a 1-based table position to the rotation key it is stored under: 1 gives 0, 2 gives
   * 11520, 3 gives 23040, 4 gives 34560; any other count throws.
   */
  private int blockCount2Degrees(final int n) {
    if (n == 1) {
      return 0;
    }
    else if (n == 2) {
      return 360 * 32;
    }
    else if (n == 3) {
      return 360 * 64;
    }
    else if (n == 4) {
      return 360 * 96;
    }
    else {
      throw new IllegalArgumentException("Invalid value: " + n);
    }
  }

  /**
   * Ignores any structure other than BFN. Children of the single-valued kinds keep the last
   * occurrence, while FNI, FNN and FNG records are kept in file order because their parsers
   * accumulate across records.
   */
  private void init(final ModcaStruct ms) throws UnsupportedEncodingException {
    final int tp = ms.getCode();
    // FOCA font
    if (tp != MODCAConstants.BFN) {
      return;
    }

    this.charsetName = ms.getName();

    final int cpNumber = ms.getCodePage();

    final CpConvert conv = CpConvert.getConv(cpNumber);

    ModcaStruct fnd = null;
    ModcaStruct fnc = null;
    ModcaStruct fnm = null;
    ModcaStruct fno = null;
    ModcaStruct fnp = null;

    List<ModcaStruct> fni = new ArrayList<ModcaStruct>();
    List<ModcaStruct> fnn = new ArrayList<ModcaStruct>();
    List<ModcaStruct> fnl = new ArrayList<ModcaStruct>();

    for (final ModcaStruct child : ms.getChildren()) {
      final int childTp = child.getCode();

      if (childTp == MODCAConstants.FNP) {
        // font position
        fnp = child;
      }
      else if (childTp == MODCAConstants.FND) {
        // font descriptor
        fnd = child;
      }
      else if (childTp == MODCAConstants.FNC) {
        // font control
        fnc = child;
      }
      else if (childTp == MODCAConstants.FNO) {
        // font orientation
        fno = child;
      }
      else if (childTp == MODCAConstants.FNI) {
        // font index
        fni.add(child);
      }
      else if (childTp == MODCAConstants.FNM) {
        // raster font pattern map
        fnm = child;
      }
      else if (childTp == MODCAConstants.FNG) {
        // font pattern
        fnl.add(child);
      }
      else if (childTp == MODCAConstants.FNN) {
        // font name map
        fnn.add(child);
      }
    }

    // FONT_CONTROL
    if (fnc != null) {
      // Parsed first because all the parsers below read its technology code or group lengths.
      this.parseFontControl(fnc.getData());
    }

    // FONT_DESCRIPTOR
    if (fnd != null) {
      this.parseFontDescriptor(fnd.getData(), conv);
    }

    // FONT_RASTER_MAP
    if (fnm != null) {
      this.parseRasterFontPatternMap(fnm.getData());
    }

    // FONT_ORIENTATION
    if (fno != null) {
      // Must precede the FNI parsing, which looks up orientations for unbounded-box fonts.
      this.parseFontOrientation(fno.getData());
    }

    // FONT_POSITION
    if (fnp != null) {
      this.parseFontPosition(fnp.getData());
    }

    // FONT_INDEX
    if (fni != null) {
      for (final ModcaStruct indexStruct : fni) {
        this.parseFontIndex(indexStruct.getData(), conv);
      }
    }

    // FONT_NAME_MAP
    if (fnn != null) {
      if (!fnn.isEmpty()) {
        long nameMapLength = 0;
        for (final ModcaStruct nameMapStruct : fnn) {
          nameMapLength += nameMapStruct.getData().length;
        }
        // Rejects a negative name-map byte count or one larger than the FNN records together
        // supply.
        if (this.fontControl.fnnDCnt < 0 || this.fontControl.fnnDCnt > nameMapLength) {
          throw new IllegalArgumentException("Invalid font name map data count: " + this.fontControl.fnnDCnt);
        }
      }
      for (final ModcaStruct nameMapStruct : fnn) {
        final byte[] data = nameMapStruct.getData();

        this.parseFontNameMap(data);
      }
    }

    // FONT_PATTERN
    if (fnl != null) {
      // For outline fonts, the OFL length in the first record must not exceed the combined size of
      // all pattern records.
      if (!fnl.isEmpty() && this.isOutlineFont()) {
        long patternLength = 0;
        for (final ModcaStruct patternStruct : fnl) {
          patternLength += patternStruct.getData().length;
        }
        // The declared OFL length in the first record is checked against the total pattern bytes
        // before any buffer is sized from it.
        final int oflLen = BinaryReader.getIntFromUBIN(fnl.get(0).getData(), 0x00, 4);
        if (oflLen < 0 || oflLen > patternLength) {
          throw new IllegalArgumentException("Invalid OFL data length: " + oflLen);
        }
      }
      for (final ModcaStruct patternStruct : fnl) {
        this.parseFontPattern(patternStruct.getData(), conv);
      }
    }

    // Runs last, once every FNN record has been appended to the name-map buffer.
    this.initFontNameMap();
  }

  boolean isType1Font() {
    return this.fontControl.patTech == FONT_TECHNOLOGY_TYPE1;
  }

  boolean isRasterFont() {
    return this.fontControl.patTech == FONT_TECHNOLOGY_RASTER || this.fontControl.patTech == FONT_TECHNOLOGY_UNBOUNDED_BOX_RASTER;
  }

  /**
   * Same fallback as getCharacterMetric: requested rotation, then 0, then the first key in HashMap
   * order, throwing only when no orientation group was parsed.
   */
  int getSpaceIncrement() {
    FontOrientation fo = this.fontOrientationMap.get(this.requestedRotation);

    if (null == fo) {
      fo = this.fontOrientationMap.get(0);

      if (fo == null) {
        if (this.fontOrientationMap.isEmpty()) {
          throw new IllegalArgumentException("No font orientation (FNO) definition found");
        }

        final Integer firstKey = this.fontOrientationMap.keySet().iterator().next();
        fo = this.fontOrientationMap.get(firstKey);
      }
    }

    return fo.spCharInc;
  }

  /**
   * Uses the same three-step rotation fallback over the FNP groups and throws when none were
   * parsed.
   */
  FontPosition getFontPosition() {
    FontPosition fp = this.fontPositionMap.get(this.requestedRotation);
    if (null == fp) {
      fp = this.fontPositionMap.get(0);

      if (fp == null) {
        if (this.fontPositionMap.isEmpty()) {
          throw new IllegalArgumentException("No font position (FNP) definition found");
        }

        final Integer firstKey = this.fontPositionMap.keySet().iterator().next();
        fp = this.fontPositionMap.get(firstKey);
      }
    }

    return (fp);
  }
}
