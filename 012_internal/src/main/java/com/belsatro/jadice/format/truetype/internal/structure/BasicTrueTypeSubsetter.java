package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.format.truetype.internal.TrueTypeFont;
import com.belsatro.jadice.format.truetype.internal.TrueTypeSubsetter;
import com.belsatro.jadice.format.truetype.internal.msg.TTFMessages;
import com.belsatro.jadice.format.truetype.internal.processor.TrueTypeTableFinisher;
import com.belsatro.jadice.format.truetype.internal.processor.TrueTypeTableInitializer;
import com.belsatro.jadice.format.truetype.internal.processor.TrueTypeTableRepairAgent;
import com.belsatro.jadice.format.truetype.internal.profile.TrueTypeProfile;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A basic subsetter implementation for TrueType Fonts. Subsetting can be done by adding mappings and producing a
 * subset from the data stored in the the underlying {@link TrueTypeFont}.
 * 
 */
public class BasicTrueTypeSubsetter implements TrueTypeSubsetter {

  /** A basic identification of a TrueType font CMap using the platform identifiers. */
  class MappingID {
    /** The desired platform. */
    final int platformID;

    /** The desired platform specific identifier (encoding). */
    final int platformSpecificID;

    public MappingID(int platformID, int platformSpecificID) {
      this.platformID = platformID;
      this.platformSpecificID = platformSpecificID;
    }

    /**
     * The hash includes the owning subsetter, so keys equal only within one subsetter instance;
     * equals below checks the same three parts.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + platformSpecificID;
      result = prime * result + platformID;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      MappingID other = (MappingID) obj;
      if (!getOuterType().equals(other.getOuterType())) {
        return false;
      }
      if (platformSpecificID != other.platformSpecificID) {
        return false;
      }
      if (platformID != other.platformID) {
        return false;
      }
      return true;
    }

    private BasicTrueTypeSubsetter getOuterType() {
      return BasicTrueTypeSubsetter.this;
    }

  }

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(BasicTrueTypeSubsetter.class);

  /**
   * Language 0 is used for every cmap subtable this subsetter creates.
   */
  private static final int LANGUAGE_ID = 0x00;

  /**
   * Contains all platform ids that may be used to find Unicode (IDX: 0-3) encodings for an
   * arbitrary character<br>
   * These entries have to be mapped to Unicode (sub-)table ids!
   * 
   * @see USEFUL_UNICODE_ENCODING_IDS
   */
  private static final List<Integer> PLATFORM_IDS_CONTAINING_UNICODE_ENCODINGS = Arrays.asList(0x0003, 0x0000);

  /**
   * Order is important! Best entries first!<br/>
   * 
   * The Unicode entries are identified by integers that are their index values.
   */
  private static final List<Integer> USEFUL_UNICODE_ENCODING_IDS = Arrays.asList(0x0000, 0x0001, 0x0003, 0x0004, 0x0002);

  /**
   * Order is important! Best entries first!<br/>
   * 
   * The Microsoft Unicode entries are identified by integers that are their index values.
   */
  private static final List<Integer> USEFUL_MICROSOFT_ENCODING_IDS = Arrays.asList(0x0001, 0x000a);

  /**
   * Each per-key map is sorted by CID and always holds the entry 0 → 0 (see addMapping), so it is
   * never empty.
   */
  private final Map<MappingID, SortedMap<Integer, Integer>> mappings = new HashMap<MappingID, SortedMap<Integer, Integer>>();
  /**
   * Sorted ascending, so last() is the highest needed glyph and iteration assigns compact indices
   * in original order.
   */
  private final SortedSet<Integer> glyphsNeeded = new TreeSet<Integer>();

  /**
   * Used to keep track of changes in the glyph indices. The keys contain the 'old' indices (which
   * are used in the input; e.g. in the mappings and the cmap tables). These keys are associated
   * with the corresponding 'new' indices, which are used in the final output file.
   */
  private final SortedMap<Integer, Integer> glyphRemapping = new TreeMap<Integer, Integer>();

  private TrueTypeFont inputFont;
  private TrueTypeStructure inputStruct;

  private TrueTypeProfile profile;

  private TrueTypeFontBuilder builder = new TrueTypeFontBuilder();

  private TrueTypeFont outputFont;
  private TrueTypeStructure outputStruct;

  @Override
  public void init(TrueTypeFont inputFont, TrueTypeProfile profile) {
    this.inputFont = inputFont;
    this.profile = profile;
    // The initializers below need both structures, so the output font must be set up first.
    inputStruct = inputFont.getTrueTypeStructure();

    outputFont = builder.getWorkingFont();
    outputFont.setDescriptor(inputFont.getDescriptor());
    outputFont.setItalicAngle(inputFont.getItalicAngle());
    outputStruct = outputFont.getTrueTypeStructure();

    for (TrueTypeTableInitializer trueTypeTableInitializer : profile.getInitializers()) {
      trueTypeTableInitializer.init(inputStruct, outputStruct);
    }
  }

  @Override
  public TrueTypeFont getSubsetFont() throws JadiceException {
    return getSubsetFont(false);
  }

  /**
   * Returns a subsetted TrueTypeFont preserving the unicode to glyph mappings. If
   * {@code useCompactIndices} is {@code false}, the glyphs keep their original glyph ids, so
   * references to glyphs by their glyph id stay valid. Otherwise the required glyphs are renumbered
   * consecutively.
   * 
   * @param useCompactIndices Whether to renumber the required glyphs consecutively
   */
  public TrueTypeFont getSubsetFont(boolean useCompactIndices) throws JadiceException {
    // This check also guarantees glyphsNeeded is non-empty later, since every mapping contributes
    // at least glyph 0; glyphsNeeded.last() would throw on an empty set.
    if (mappings.isEmpty()) {
      throw new JadiceException(TTFMessages.SUBSETTING_SUBSET_NO_MAPPINGS_PROVIDED, new Object[] {});
    }
    // Order matters: repair agents and finishers work on the output tables, which are only filled
    // by the subsetting step.
    doSubsetting(useCompactIndices);

    for (TrueTypeTableRepairAgent trueTypeTableRepairAgent : profile.getRepairAgents()) {
      trueTypeTableRepairAgent.performFixes(outputStruct);
    }

    for (TrueTypeTableFinisher trueTypeTableFinisher : profile.getFinishers()) {
      trueTypeTableFinisher.performFinish(outputStruct);
    }

    return builder.build();
  }

  @Override
  public boolean unicodeAvailable() {
    // The cmap table check must come first, because the per-platform lookup dereferences the table
    // without a null check.
    return inputStruct.getTable(CmapTable.class) != null && getFirstMatchingUnicodeCMap() != null;
  }

  public CMap getFirstMatchingUnicodeCMap() {
    // Platform 3 is tried before platform 0, following the list order.
    for (Integer platformID : PLATFORM_IDS_CONTAINING_UNICODE_ENCODINGS) {
      CMap firstMatchingUnicodeCMap = getFirstMatchingUnicodeCMap(platformID);
      if (firstMatchingUnicodeCMap != null) {
        return firstMatchingUnicodeCMap;
      }
    }

    return null;
  }

  public CMap getFirstMatchingUnicodeCMap(int platformID) {
    // Returns the first subtable in the font's own order whose encoding is listed. The list's
    // "best first" order does not rank candidates here.
    for (CmapTable.CmapSubtable entry : inputStruct.getTable(CmapTable.class).getSubtables()) {
      if (platformID == entry.getPlatformID()) {
        if (isUnicodeCombination(platformID, entry.getPlatformSpecificID())) {
          return inputStruct.getTable(CmapTable.class).getCMap(platformID, entry.getPlatformSpecificID());
        }
      }
    }
    return null;
  }

  @Override
  public void addMapping(int platformID, int platformSpecificID, int unicode) throws JadiceException {
    if (!unicodeAvailable()) {
      throw new IllegalArgumentException("Input font doesn't contain Unicode cmap");
    }
    // Glyph 0 counts as "not found", so a code mapped to .notdef is rejected.
    int glyphId = getFirstMatchingUnicodeCMap().map(unicode);
    if (glyphId == 0)
      throw new JadiceException(TTFMessages.SUBSETTING_MAPPING_UNICODE_NOT_FOUND_IN_INPUT, new Object[] { "0x"
          + Integer.toHexString(unicode) });

    addMapping(platformID, platformSpecificID, unicode, glyphId);
  }

  @Override
  public void addMapping(int platformID, int platformSpecificID, int cid, int gid) throws JadiceException {
    if (cid < 0 || gid < 0) {
      throw new JadiceException(TTFMessages.SUBSETTING_MAPPING_CID_GID_NEGATIVE, new Object[] {});
    }

    if (gid >= inputFont.getNumGlyphs()) {
      throw new JadiceException(TTFMessages.SUBSETTING_MAPPING_GLYPHID_OUT_OF_RANGE, new Object[] { gid, inputFont.getNumGlyphs() - 1 });
    }
    MappingID key = new MappingID(platformID, platformSpecificID);

    // Re-adding an identical mapping returns early, before the glyph lookup and logging.
    boolean containsKey = mappings.containsKey(key);
    if (containsKey) {
      SortedMap<Integer, Integer> sortedMap = mappings.get(key);
      if (sortedMap.containsKey(cid)) {
        Integer existingGid = sortedMap.get(cid);
        if (existingGid.equals(gid)) {
          LOG.debug("No need to replace an existing mapping.");
          return;
        }
      }
    }
    Glyf glyph = inputStruct.getTable(GlyfTable.class).getGlyph(gid);
    if (glyph == null) {
      // the mapping is added nevertheless, a missing glyph is only reported
      LOG.info("Glyph " + gid + " of Input-Font was NULL-Glyph. (mapping (" + platformID + ", " + platformSpecificID + ") - CID " + cid + " => GID "
          + gid + ")");
    }

    if (containsKey) {
      SortedMap<Integer, Integer> sortedMap = mappings.get(key);
      // A different GID for an existing CID replaces it, with a warning; the last call wins.
      if (sortedMap.containsKey(cid) && sortedMap.get(Integer.valueOf(cid)) != gid) {
        LOG.warn(TTFMessages.SUBSETTING_MAPPING_DIFFERING_GID_EXISTING_CID, new Object[] { gid, cid, platformID, platformSpecificID });
      }
      sortedMap.put(cid, gid);
    } else {
      SortedMap<Integer, Integer> sortedMap = new TreeMap<Integer, Integer>();
      // Every new key starts with 0 → 0, so code 0 maps to glyph 0 and glyph 0 is always kept. A
      // later call with CID 0 overwrites it.
      sortedMap.put(0, 0);
      sortedMap.put(cid, gid);
      mappings.put(key, sortedMap);
    }
  }

  @Override
  public boolean hasMapping(int platformID, int platformSpecificID, int cid, int gid) {

    MappingID key = new MappingID(platformID, platformSpecificID);
    if (mappings.containsKey(key)) {
      SortedMap<Integer, Integer> sortedMap = mappings.get(key);
      if (sortedMap.containsKey(cid) && sortedMap.get(Integer.valueOf(cid)) == gid) {
        return true;
      }
    }
    return false;
  }

  /** Indicates the format of the CMap it is bound to. */
  private enum CMapFormat {
    /** CMap Format0 byte encoding */
    FORMAT0,
    /** CMap Format4 segments encoding */
    FORMAT4,
    /** CMap Format6 trimmed table mapping */
    FORMAT6;
  }

  /**
   * Performs the actual subsetting on all mappings previously added.
   * 
   * @param useCompactIndices Whether to renumber the required glyphs consecutively or to keep the
   *          gids used when adding the mappings
   */
  private void doSubsetting(boolean useCompactIndices) {
    // Collects every referenced GID, including the seeded glyph 0, plus compound components
    // recursively.
    for (SortedMap<Integer, Integer> mapping : mappings.values()) {
      for (Integer gid : mapping.values()) {
        processRequiredGlyph(gid);
      }
    }

    // Must run before the cmaps are built: it fills glyphRemapping, which getFinalMapping reads in
    // compact mode.
    processGlyfHmtxTables(useCompactIndices);
    processMappingsToCmaps(useCompactIndices);
  }

  /**
   * Takes note of the glyph referenced by the given glyphIndex<br />
   * This should be done for every glyph that is rendered using this font in any existing form of
   * document (paper, PDF, Postscript, etc).<br />
   * Processing of compound glyphs indicates additional (dependent) glyphs.<br />
   * 
   * @param glyphIndex
   */
  private void processRequiredGlyph(int glyphIndex) {
    Glyf glyph = inputStruct.getTable(GlyfTable.class).getGlyph(glyphIndex);

    // The index is recorded even for a null glyph, so the output keeps a slot for it.
    glyphsNeeded.add(glyphIndex);

    if (glyph != null) {
      if (glyph instanceof GlyfCompound) {
        GlyfCompound compoundGlyph = (GlyfCompound) glyph;

        for (int index = 0; index < compoundGlyph.getNumComponents(); index++) {
          processRequiredGlyph(compoundGlyph.getGlyphIndex(index));
        }
      }
    }
  }

  /**
   * Processes the glyfs of a given TrueTypeFont and takes care of handling compound glyphs to
   * avoid potentially broken compound glyphs and no longer existing components thereof.
   * 
   * @param useCompactIndices Whether or not to mark those glyphs in the (required) glyphsNeeded
   *          with a new compact index. If true, the indices begin at 0 and are incremented for each
   *          required glyph. If false, the respective glyphs are placed at their original index
   *          within a list of empty glyph entries.
   */
  private void processGlyfHmtxTables(boolean useCompactIndices) {
    /*
     * When the original indices are kept, the tables reach up to the highest required glyph and all
     * glyphs that are not needed by the mappings stay NULL-Glyphs.
     */
    int size = useCompactIndices ? glyphsNeeded.size() : glyphsNeeded.last() + 1;
    // Example: needed {0, 3, 7} gives size 3 when compact, else 8, with slots 1, 2 and 4–6 left
    // null.
    Glyf[] newGlyfs = new Glyf[size];
    int[] advances = new int[size];
    short[] leftSideBearings = new short[size];
    int newGI = 0;
    HmtxTable hmtxTable;
    for (Integer gi : glyphsNeeded) {
      Glyf glyph = inputStruct.getTable(GlyfTable.class).getGlyph(gi);
      // for simple rehashing, just reuse the old index
      if (!useCompactIndices) {
        newGI = gi;
      }
      newGlyfs[newGI] = glyph;

      // Without an hmtx table, advances and bearings stay 0 for all entries.
      if ((hmtxTable = inputStruct.getTable(HmtxTable.class)) != null) {
        // keep width and side bearing at the same index as the glyph
        advances[newGI] = hmtxTable.getAdvance(gi);
        leftSideBearings[newGI] = hmtxTable.getLeftSideBearing(gi);
      }

      // Map ogi => ngi for compound fixes (updating references)
      glyphRemapping.put(gi, Integer.valueOf(useCompactIndices ? newGI++ : newGI));
    }

    // Component references are rewritten only after the loop above, because a component may have a
    // higher index than its compound. Null slots fail instanceof and are skipped.
    for (Glyf glyph : newGlyfs) {
      if (glyph instanceof GlyfCompound) {
        GlyfCompound compound = (GlyfCompound) glyph;
        int ngi;
        for (int index = 0; index < compound.getNumComponents(); index++) {
          int gi = compound.getGlyphIndex(index);
          // set ngi due to mapping major glyph list
          ngi = glyphRemapping.get(gi);
          compound.setGlyphIndex(index, ngi);
        }
      }
    }

    outputStruct.getTable(GlyfTable.class).setGlyphs(newGlyfs);

    if ((hmtxTable = outputStruct.getTable(HmtxTable.class)) != null) {
      hmtxTable.setAdvanceWidths(advances);
      hmtxTable.setLeftSideBearings(leftSideBearings);
    }
  }

  /**
   * A CID:GID segment together with indicators telling whether there is a CID or GID gap between
   * this segment and the subsequent one.
   */
  protected static class TempSegment implements Comparable<TempSegment> {
    /** The first CID */
    int startCID;
    /** The last CID */
    int endCID;
    /** The first GID that the {@link #startCID} start CID maps onto */
    int startGID;
    /** The last GID that the {@link #endCID} end CID maps onto */
    int endGID;
    /**
     * Indicates whether there is a gap between this segment and the subsequent segment based on the
     * CIDs.
     */
    boolean gapCID;

    /**
     * Indicates whether there is a gap between this segment and the subsequent segment based on the
     * GIDs.
     */
    boolean gapGID;

    /**
     * Creates a new {@link TempSegment} based on the given CIDs, GIDs and gap indicators.<br />
     * {@link TempSegment}s maps CIDs to GIDs and determines, whether there is a next segment based
     * on the gap indicators.
     */
    public TempSegment(final int startCID, final int endCID, final int startGID, final int endGID, final boolean gapCID, final boolean gapGID) {
      this.startCID = startCID;
      this.endCID = endCID;

      this.startGID = startGID;
      this.endGID = endGID;

      this.gapCID = gapCID;
      this.gapGID = gapGID;
    }

    /** Convenience method tells whether this segment is an ending ({@link CMapFormat4.ISegment}). */
    public boolean isEndSegment() {
      return !gapCID && !gapGID;
    }

    /** Convenience method tells whether there is a gap in between this and the next segment. */
    public boolean isGapCID() {
      return gapCID;
    }

    /** Convenience method tells whether there is a gap in between this and the next segment. */
    public boolean isGapGID() {
      return gapGID;
    }

    @Override
    public int compareTo(TempSegment o) {
      // Segments are ordered and de-duplicated in the set by their start CID alone.
      return ((Integer) startCID).compareTo(o.startCID);
    }
  }

  /**
   * Retains all valuable information to determine the segmentation of a given mapping.
   */
  protected static SortedSet<TempSegment> getFullSegmentationForMapping(final Map<Integer, Integer> mapping) {
    SortedSet<TempSegment> result = new TreeSet<TempSegment>();

    // keySet and values of the same map iterate in matching order, so CIDs[i] pairs with GIDs[i].
    Collection<Integer> allCIDs = mapping.keySet();
    Collection<Integer> allGIDs = mapping.values();

    Integer[] CIDs = allCIDs.toArray(new Integer[allCIDs.size()]);
    Integer[] GIDs = allGIDs.toArray(new Integer[allGIDs.size()]);

    int lastStartIndex = 0;

    // A segment ends wherever either the CID or the GID sequence stops being consecutive. Example:
    // {0:0, 65:3, 66:4, 68:5} gives [0–0→0], [65–66→3–4], [68–68→5].
    for (int i = 0; i < CIDs.length - 1; i++) {
      // Preset the gap indicators
      boolean gapCID = (CIDs[i + 1] != (CIDs[i] + 1));
      boolean gapGID = (GIDs[i + 1] != (GIDs[i] + 1));

      if (gapCID || gapGID) {
        // We detected the end of a segment-group
        int segmentEndCID = CIDs[i];
        int segmentEndGID = GIDs[i];
        int segmentStartCID = CIDs[lastStartIndex];
        int segmentStartGID = GIDs[lastStartIndex];

        result.add(new TempSegment(segmentStartCID, segmentEndCID, segmentStartGID, segmentEndGID, gapCID, gapGID));

        lastStartIndex = i + 1;
      }
    }

    // The trailing run becomes the last segment with both gap flags false. An empty mapping would
    // fail here with index -1.
    int lastIndex = CIDs.length - 1;
    int segmentEndCID = CIDs[lastIndex];
    int segmentEndGID = GIDs[lastIndex];
    int segmentStartCID = CIDs[lastStartIndex];
    int segmentStartGID = GIDs[lastStartIndex];
    result.add(new TempSegment(segmentStartCID, segmentEndCID, segmentStartGID, segmentEndGID, false, false));

    return result;
  }

  /**
   * Based on {@link #getFullSegmentationForMapping(Map)} processes and returns the set of
   * delta-encoded segments for a given mapping.
   */
  private SortedSet<CMapFormat4.ISegment> getSegments(final Map<Integer, Integer> mapping) {
    SortedSet<CMapFormat4.ISegment> result = new TreeSet<CMapFormat4.ISegment>();

    // Process full list
    SortedSet<TempSegment> fullSegments = getFullSegmentationForMapping(mapping);
    CMapFormat4.ISegment segment;

    // Encode each segment by its CID range and the delta to its GIDs
    for (TempSegment tmpSegment : fullSegments) {
      // Within a segment, GIDs rise with CIDs, so one delta covers it. Example: 65–66 → 3–4 gives
      // delta 3 - 65 = -62.
      segment = new SegmentImpl(tmpSegment.startCID, tmpSegment.endCID, tmpSegment.startGID - tmpSegment.startCID);

      result.add(segment);
    }

    // Add the mandatory final segment for 0xFFFF
    segment = new SegmentImpl(65535, 65535, 1);
    result.add(segment);

    return result;
  }

  /**
   * Returns the glyphIndexArray entries needed for the given segments. As all segments are encoded
   * using deltas, this list is always empty.
   */
  private List<Integer> getGlyphIndexArrayForSegments(final Set<CMapFormat4.ISegment> segments) {
    // Every segment is delta-encoded, so no glyphIndexArray entries are needed.
    return new ArrayList<Integer>();
  }

  private void processMappingsToCmaps(boolean useCompactIndices) {
    for (Map.Entry<MappingID, SortedMap<Integer, Integer>> mapping : mappings.entrySet()) {
      MappingID key = mapping.getKey();

      SortedMap<Integer, Integer> relevantMapping = getFinalMapping(mapping.getValue(), useCompactIndices);

      // map the size of each applicable format to the format and use the smallest one
      SortedMap<Integer, CMapFormat> map = new TreeMap<Integer, CMapFormat>();
      // Format 0 is considered only when the highest code and glyph ID are ≤ 0xFF; -1 marks it as unusable.
      int sizeFormat0 = calculateCMapFormat0Size(relevantMapping);
      if (sizeFormat0 > 0)
        map.put(sizeFormat0, CMapFormat.FORMAT0);

      SortedSet<CMapFormat4.ISegment> segments = getSegments(relevantMapping);
      List<Integer> segmentsGlyphIndexArray = getGlyphIndexArrayForSegments(segments);
      // Example: {0:0, 65:3} gives 3 segments with the 0xFFFF one, so 14 + 7 + 24 = 45 bytes,
      // versus 262 for format 0 and 10 + 2·66 = 142 for format 6.
      int sizeFormat4 = calculateCMapFormat4Size(segments.size(), segmentsGlyphIndexArray.size());
      map.put(sizeFormat4, CMapFormat.FORMAT4);

      int sizeFormat6 = calculateCMapFormat6Size(relevantMapping);
      map.put(sizeFormat6, CMapFormat.FORMAT6);

      int minimalByteCount = map.firstKey();

      CMapFormat minimalFormat = map.get(minimalByteCount);
      AbstractCMap minimalCMap = createCMap(relevantMapping, segments, minimalFormat);

      outputStruct.getTable(CmapTable.class).addCMap(key.platformID, key.platformSpecificID, minimalCMap);
    }
  }

  private SortedMap<Integer, Integer> getFinalMapping(SortedMap<Integer, Integer> rawMapping, boolean useCompactIndices) {
    if (!useCompactIndices) {
      // When original indices are kept, the stored map is returned as is, without a copy.
      return rawMapping;
    }
    SortedMap<Integer, Integer> result = new TreeMap<Integer, Integer>();
    Integer ogi;
    for (Map.Entry<Integer, Integer> e : rawMapping.entrySet()) {
      ogi = e.getValue();
      // ogi => ngi
      result.put(e.getKey(), ogi != null ? glyphRemapping.get(ogi) : 0);
    }
    return result;
  }

  private AbstractCMap createCMap(SortedMap<Integer, Integer> relevantMapping, SortedSet<CMapFormat4.ISegment> segments, CMapFormat minimalFormat) {
    AbstractCMap minimalCMap = null;
    switch (minimalFormat) {
    case FORMAT0:
      minimalCMap = new CMapFormat0(LANGUAGE_ID);
      byte[] map = new byte[256];
      for (int i = 0; i < map.length; i++) {
        // Codes without a mapping get glyph 0. byteValue keeps only the low 8 bits of each GID.
        Integer gid = relevantMapping.get(i);
        map[i] = gid != null ? gid.byteValue() : 0;
      }
      ((CMapFormat0) minimalCMap).setMap(map);
      break;
    case FORMAT4:
      minimalCMap = new CMapFormat4(LANGUAGE_ID);
      ((CMapFormat4) minimalCMap).setSegments(segments);
      break;
    case FORMAT6:
      minimalCMap = new CMapFormat6(LANGUAGE_ID);
      ((CMapFormat6) minimalCMap).setFirstCode(relevantMapping.firstKey());
      // firstKey() is 0 whenever the 0 → 0 seed is present, so the array index i equals the
      // character code.
      int length = relevantMapping.lastKey() - relevantMapping.firstKey() + 1;
      int[] gids = new int[length];
      for (int i = 0; i < gids.length; i++) {
        Integer gid = relevantMapping.get(i);
        gids[i] = gid != null ? gid : 0;
      }
      ((CMapFormat6) minimalCMap).setGlyphIDArray(gids);
      break;
    default:
      throw new IllegalArgumentException("Unknown or unsupported CMapFormat '" + minimalFormat + "'");
    }
    return minimalCMap;
  }

  /**
   * Calculates the size of the binary data of a CMap Format0 table for the given mapping.<br />
   * 2 bytes format, 2 bytes length, 2 bytes language, 256 bytes glyphIndex = 262<br/>
   * hence fixed formula: 6+256 = 262
   * 
   * @return -1 if this format cannot be generated, else the amount of bytes needed
   */
  private static int calculateCMapFormat0Size(final SortedMap<Integer, Integer> mapping) {
    int lastKey = mapping.lastKey();
    // Format 0 covers codes and glyph IDs 0..255 only. Its size is fixed at 6 header bytes plus 256 index bytes.
    return lastKey > 0xff || Collections.max(mapping.values()) > 0xff ? -1 : 262;
  }

  /**
   * Calculates the size of the binary data of a CMap Format4 table for the given mapping.<br />
   * Consists of a header, four arrays of 2 bytes per segment and the glyphIndexArray.
   * 
   * @param count the amount of segments needed
   * @param sizeC1 size of the first part of the glyphIndexArray needed using format4
   * @return the amount of bytes needed
   */
  private static int calculateCMapFormat4Size(final int count, final int sizeC1) {
    int glyphIndexArraySize = sizeC1;

    // Example: 3 segments give 14 + 6 + 1 = 21, then 4 arrays × 6 bytes = 45.
    int length = 14 + 2 * count + 1;

    length += 2 * count; // endCodes
    length += 2 * count; // startCodes
    length += 2 * count; // idDeltas
    length += 2 * count; // idRangeOffsets
    length += 2 * glyphIndexArraySize; // glyphIndexArray

    return length;
  }

  /**
   * Calculates the size of the binary data of a CMap Format6 table for the given mapping.<br />
   * 2 bytes format, 2 bytes length, 2 bytes language, 2 bytes firstCode, 2 bytes entryCount,
   * 2*numGlyphIds glyphIndexArray<br/>
   * 
   * @return the amount of bytes needed
   */
  private static int calculateCMapFormat6Size(final SortedMap<Integer, Integer> mapping) {
    int length;

    int firstCode = mapping.firstKey();
    int lastCode = mapping.lastKey();

    // Format 6 is dense from first to last code. Example: codes 0..66 give 67 entries, so 10 + 134
    // = 144 bytes.
    int segmentLength = lastCode - firstCode + 1;
    int byteSize = segmentLength * 2; // elements

    length = 10 + // header (0-9)
        byteSize // glyphIndexArray
        ;

    return length;
  }

  private static List<Integer> getUnicodeEncodingIDs(int platformID) {
    switch (platformID) {
    case 0x0000: // Unicode
      return USEFUL_UNICODE_ENCODING_IDS;

    case 0x0003: // Microsoft
      return USEFUL_MICROSOFT_ENCODING_IDS;

    default:
      // Returns null for any other platform; isUnicodeCombination treats that as "not Unicode".
      return null;
    }
  }

  private static boolean isUnicodeCombination(int platformID, int platformSpecificID) {
    List<Integer> validIDs = getUnicodeEncodingIDs(platformID);
    return validIDs != null && validIDs.contains(platformSpecificID);
  }

}
