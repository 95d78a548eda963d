/*
 * Defines the three fixed CFF charsets. Each one is built from an array of SIDs in glyph order,
 * and the constructor turns that array into SID-by-GID and GID-by-name lookups plus a name-based
 * glyph resolver. Glyph names come from StandardStrings, where a SID is the index into the list.
 * ISO_ADOBE is filled in the static block, after EXPERT and EXPERT_SUBSET have been built.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.format.ps.internal.font.NameBasedGlyphIDResolver;

/**
 * The predefined charsets of the CFF specification (Appendix C), selected by the charset offsets
 * 0, 1 and 2 of a Top DICT. Each lists the SIDs of the glyphs in GID order.
 */
public final class PredefinedCharset extends CFFCharset {

  /** ISOAdobe: SIDs 0 to 228 in order. */
  public static final PredefinedCharset ISO_ADOBE;

  /**
   * The entry at index n is the SID of GID n. For example, GID 2 has SID 229, which names
   * "exclamsmall".
   */
  public static final PredefinedCharset EXPERT = new PredefinedCharset(new int[]{
      0, 1, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 13, 14, 15, 99,
      239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 27, 28, 249, 250, 251, 252,
      253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 109, 110,
      267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281, 282,
      283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298,
      299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314,
      315, 316, 317, 318, 158, 155, 163, 319, 320, 321, 322, 323, 324, 325, 326, 150,
      164, 169, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340,
      341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356,
      357, 358, 359, 360, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372,
      373, 374, 375, 376, 377, 378  });

  /**
   * Same layout as EXPERT but with fewer glyphs. Here GID 2 has SID 231.
   */
  public static final PredefinedCharset EXPERT_SUBSET = new PredefinedCharset(new int[]{
      0, 1, 231, 232, 235, 236, 237, 238, 13, 14, 15, 99, 239, 240, 241, 242,
      243, 244, 245, 246, 247, 248, 27, 28, 249, 250, 251, 253, 254, 255, 256, 257,
      258, 259, 260, 261, 262, 263, 264, 265, 266, 109, 110, 267, 268, 269, 270, 272,
      300, 301, 302, 305, 314, 315, 158, 155, 163, 320, 321, 322, 323, 324, 325, 326,
      150, 164, 169, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339,
      340, 341, 342, 343, 344, 345, 346  });

  static {
    int[] sids = new int[229];
    for (int sid = 0; sid < sids.length; sid++) {
      // An identity mapping: GID n has SID n, for SIDs 0 to 228.
      sids[sid] = sid;
    }
    ISO_ADOBE = new PredefinedCharset(sids);
  }

  private PredefinedCharset(int[] sids) {
    super(sids.length);
    String[] glyphNames = new String[sids.length];
    for (int gid = 0; gid < sids.length; gid++) {
      sidsByGID[gid] = sids[gid];
      // The SID is a position in the standard strings list. For example, SID 229 resolves to
      // "exclamsmall".
      glyphNames[gid] = StandardStrings.getSID2Name().get(sids[gid]);
      // Lets the charset answer name-to-GID lookups without searching the SID array.
      gidByName.put(glyphNames[gid], gid);
    }
    // The resolver receives the names in GID order, so a name's position in the array is its GID.
    glyphIDResolver = new NameBasedGlyphIDResolver(glyphNames);
  }

  @Override
  public String getNameByGID(int gid) {
    int sid = getSID(gid);
    // A SID of zero or less is read as SID 0, so the result is ".notdef".
    return StandardStrings.getSID2Name().get(sid > 0 ? sid : 0);
  }
}
