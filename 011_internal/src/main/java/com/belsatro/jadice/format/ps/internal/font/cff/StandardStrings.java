/*
 * Holds the fixed table of CFF standard strings in both directions. An unmodifiable list maps a
 * SID to its name by position, and a hash map built from that list maps a name back to its SID.
 * Both are filled once, when the class loads, and are only read after that. Callers get read-only
 * views, and the predefined charsets and encodings in this package resolve their SIDs through
 * them.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The 391 standard strings of the CFF specification (Appendix A); a string's SID is its index.
 */
public final class StandardStrings {

  /**
   * A string's position here is its SID. For example, 0 is ".notdef", 1 is "space", 228 is
   * "zcaron", 229 is "exclamsmall" and 390 is "Semibold", giving 391 entries in all. The fixed SID
   * arrays in PredefinedCharset and PredefinedEncoding depend on this order, so inserting or
   * removing an entry would shift every later SID and silently remap their glyphs. Arrays.asList
   * gives a fixed-size list and the unmodifiable wrapper also rejects set, so the order cannot
   * change at runtime.
   */
  private static final List<String> SID2NAME = Collections.unmodifiableList(Arrays.asList(
      ".notdef", "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand",
      "quoteright", "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period",
      "slash", "zero", "one", "two", "three", "four", "five", "six",
      "seven", "eight", "nine", "colon", "semicolon", "less", "equal", "greater",
      "question", "at", "A", "B", "C", "D", "E", "F",
      "G", "H", "I", "J", "K", "L", "M", "N",
      "O", "P", "Q", "R", "S", "T", "U", "V",
      "W", "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum",
      "underscore", "quoteleft", "a", "b", "c", "d", "e", "f",
      "g", "h", "i", "j", "k", "l", "m", "n",
      "o", "p", "q", "r", "s", "t", "u", "v",
      "w", "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde",
      "exclamdown", "cent", "sterling", "fraction", "yen", "florin", "section", "currency",
      "quotesingle", "quotedblleft", "guillemotleft", "guilsinglleft", "guilsinglright", "fi", "fl", "endash",
      "dagger", "daggerdbl", "periodcentered", "paragraph", "bullet", "quotesinglbase", "quotedblbase", "quotedblright",
      "guillemotright", "ellipsis", "perthousand", "questiondown", "grave", "acute", "circumflex", "tilde",
      "macron", "breve", "dotaccent", "dieresis", "ring", "cedilla", "hungarumlaut", "ogonek",
      "caron", "emdash", "AE", "ordfeminine", "Lslash", "Oslash", "OE", "ordmasculine",
      "ae", "dotlessi", "lslash", "oslash", "oe", "germandbls", "onesuperior", "logicalnot",
      "mu", "trademark", "Eth", "onehalf", "plusminus", "Thorn", "onequarter", "divide",
      "brokenbar", "degree", "thorn", "threequarters", "twosuperior", "registered", "minus", "eth",
      "multiply", "threesuperior", "copyright", "Aacute", "Acircumflex", "Adieresis", "Agrave", "Aring",
      "Atilde", "Ccedilla", "Eacute", "Ecircumflex", "Edieresis", "Egrave", "Iacute", "Icircumflex",
      "Idieresis", "Igrave", "Ntilde", "Oacute", "Ocircumflex", "Odieresis", "Ograve", "Otilde",
      "Scaron", "Uacute", "Ucircumflex", "Udieresis", "Ugrave", "Yacute", "Ydieresis", "Zcaron",
      "aacute", "acircumflex", "adieresis", "agrave", "aring", "atilde", "ccedilla", "eacute",
      "ecircumflex", "edieresis", "egrave", "iacute", "icircumflex", "idieresis", "igrave", "ntilde",
      "oacute", "ocircumflex", "odieresis", "ograve", "otilde", "scaron", "uacute", "ucircumflex",
      "udieresis", "ugrave", "yacute", "ydieresis", "zcaron", "exclamsmall", "Hungarumlautsmall", "dollaroldstyle",
      "dollarsuperior", "ampersandsmall", "Acutesmall", "parenleftsuperior", "parenrightsuperior", "twodotenleader", "onedotenleader", "zerooldstyle",
      "oneoldstyle", "twooldstyle", "threeoldstyle", "fouroldstyle", "fiveoldstyle", "sixoldstyle", "sevenoldstyle", "eightoldstyle",
      "nineoldstyle", "commasuperior", "threequartersemdash", "periodsuperior", "questionsmall", "asuperior", "bsuperior", "centsuperior",
      "dsuperior", "esuperior", "isuperior", "lsuperior", "msuperior", "nsuperior", "osuperior", "rsuperior",
      "ssuperior", "tsuperior", "ff", "ffi", "ffl", "parenleftinferior", "parenrightinferior", "Circumflexsmall",
      "hyphensuperior", "Gravesmall", "Asmall", "Bsmall", "Csmall", "Dsmall", "Esmall", "Fsmall",
      "Gsmall", "Hsmall", "Ismall", "Jsmall", "Ksmall", "Lsmall", "Msmall", "Nsmall",
      "Osmall", "Psmall", "Qsmall", "Rsmall", "Ssmall", "Tsmall", "Usmall", "Vsmall",
      "Wsmall", "Xsmall", "Ysmall", "Zsmall", "colonmonetary", "onefitted", "rupiah", "Tildesmall",
      "exclamdownsmall", "centoldstyle", "Lslashsmall", "Scaronsmall", "Zcaronsmall", "Dieresissmall", "Brevesmall", "Caronsmall",
      "Dotaccentsmall", "Macronsmall", "figuredash", "hypheninferior", "Ogoneksmall", "Ringsmall", "Cedillasmall", "questiondownsmall",
      "oneeighth", "threeeighths", "fiveeighths", "seveneighths", "onethird", "twothirds", "zerosuperior", "foursuperior",
      "fivesuperior", "sixsuperior", "sevensuperior", "eightsuperior", "ninesuperior", "zeroinferior", "oneinferior", "twoinferior",
      "threeinferior", "fourinferior", "fiveinferior", "sixinferior", "seveninferior", "eightinferior", "nineinferior", "centinferior",
      "dollarinferior", "periodinferior", "commainferior", "Agravesmall", "Aacutesmall", "Acircumflexsmall", "Atildesmall", "Adieresissmall",
      "Aringsmall", "AEsmall", "Ccedillasmall", "Egravesmall", "Eacutesmall", "Ecircumflexsmall", "Edieresissmall", "Igravesmall",
      "Iacutesmall", "Icircumflexsmall", "Idieresissmall", "Ethsmall", "Ntildesmall", "Ogravesmall", "Oacutesmall", "Ocircumflexsmall",
      "Otildesmall", "Odieresissmall", "OEsmall", "Oslashsmall", "Ugravesmall", "Uacutesmall", "Ucircumflexsmall", "Udieresissmall",
      "Yacutesmall", "Thornsmall", "Ydieresissmall", "001.000", "001.001", "001.002", "001.003", "Black",
      "Bold", "Book", "Light", "Medium", "Regular", "Roman", "Semibold"  ));

  /**
   * Declared before the static block, so the map exists when the block fills it. It is written
   * only in that block.
   */
  private static final Map<String, Integer> NAME2SID = new HashMap<String, Integer>();

  static {
    for (int sid = 0; sid < SID2NAME.size(); sid++) {
      // Maps each name to its index, e.g. "space" to 1. If a name appeared twice, put would keep
      // the later SID.
      NAME2SID.put(SID2NAME.get(sid), sid);
    }
  }

  /**
   * Only static lookups, so no instances are created.
   */
  private StandardStrings() {
  }

  public static List<String> getSID2Name() {
    // Returns the shared list itself. A get with a SID outside 0 to 390 throws
    // IndexOutOfBoundsException.
    return SID2NAME;
  }

  public static Map<String, Integer> getName2SID() {
    // Wraps the map in a new read-only view on each call, and the view reads through to the same
    // map. An unknown name yields null, which the standard encoding builder turns into SID 0.
    return Collections.unmodifiableMap(NAME2SID);
  }
}
