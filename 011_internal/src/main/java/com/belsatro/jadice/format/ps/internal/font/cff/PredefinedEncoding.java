package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.format.ps.internal.cmap.StandardEncoding;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;

/**
 * The predefined encodings of the CFF specification (Appendix B), selected by the encoding offsets
 * 0 and 1 of a Top DICT, resolved against a font's charset.
 */
public final class PredefinedEncoding extends CFFEncoding {

  /** Expert Encoding: the SID for each code, 0 for none. */
  private static final int[] EXPERT_SIDS = {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      1, 229, 230, 0, 231, 232, 233, 234, 235, 236, 237, 238, 13, 14, 15, 99,
      239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 27, 28, 249, 250, 251, 252,
      0, 253, 254, 255, 256, 257, 0, 0, 0, 258, 0, 0, 259, 260, 261, 262,
      0, 0, 263, 264, 265, 0, 266, 109, 110, 267, 268, 269, 0, 270, 271, 272,
      273, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288,
      289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 304, 305, 306, 0, 0, 307, 308, 309, 310, 311, 0, 312, 0, 0, 313,
      0, 0, 314, 315, 0, 0, 316, 317, 318, 0, 0, 0, 158, 155, 163, 319,
      320, 321, 322, 323, 324, 325, 0, 0, 326, 150, 164, 169, 327, 328, 329, 330,
      331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346,
      347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361, 362,
      363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377, 378  };

  /**
   * @param sidsByCode the SID for each of the 256 codes, 0 for none
   */
  private PredefinedEncoding(CFFCharset charset, int[] sidsByCode) {
    super(charset.getSize() - 1, 8);
    for (int code = 0; code < sidsByCode.length; code++) {
      int gid = sidsByCode[code] != 0 ? charset.getGID(sidsByCode[code]) : 0;
      if (gid > 0 && gid < codeByGID.length) {
        gidByCode[code] = gid;
        codeByGID[gid] = code;
      }
    }
  }

  /**
   * The Standard Encoding: the codes of the PostScript StandardEncoding, by the SIDs of their names.
   */
  public static PredefinedEncoding getStandardEncoding(CFFCharset charset) {
    int[] sids = new int[256];
    for (int code = 0; code < sids.length; code++) {
      Integer sid = StandardStrings.getName2SID().get(((PSNameObject) StandardEncoding.getInstance().getObject(code)).getName());
      sids[code] = sid != null ? sid : 0;
    }
    return new PredefinedEncoding(charset, sids);
  }

  public static PredefinedEncoding getExpertEncoding(CFFCharset charset) {
    return new PredefinedEncoding(charset, EXPERT_SIDS);
  }
}
