/*
 * Builds the PostScript StandardEncoding once, when the class loads, as a 256-entry array of name
 * objects, one for each character code. Codes without a glyph get /.notdef, so every slot holds a
 * name, and callers can cast each entry to a name object without a null check. All callers share
 * the single read-only array and index it by code, e.g. code 65 gives /A.
 */
package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;

/**
 * The PostScript StandardEncoding vector (PLRM 3rd ed., Appendix E): 256 glyph names indexed by
 * character code, /.notdef for the unused codes.
 */
public final class StandardEncoding {

  /**
   * Indexed by character code. The 32 rows of eight give exactly 256 entries, and INSTANCE takes
   * its size from this length, so adding or dropping an entry shifts every later code. Examples:
   * index 32 is "space" and index 65 is "A".
   */
  private static final String[] NAMES = {
      null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
      "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand", "quoteright",
      "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period", "slash",
      "zero", "one", "two", "three", "four", "five", "six", "seven",
      "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
      "at", "A", "B", "C", "D", "E", "F", "G",
      "H", "I", "J", "K", "L", "M", "N", "O",
      "P", "Q", "R", "S", "T", "U", "V", "W",
      "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum", "underscore",
      "quoteleft", "a", "b", "c", "d", "e", "f", "g",
      "h", "i", "j", "k", "l", "m", "n", "o",
      "p", "q", "r", "s", "t", "u", "v", "w",
      "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde", null,
      null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
      null, "exclamdown", "cent", "sterling", "fraction", "yen", "florin", "section",
      "currency", "quotesingle", "quotedblleft", "guillemotleft", "guilsinglleft", "guilsinglright", "fi", "fl",
      null, "endash", "dagger", "daggerdbl", "periodcentered", null, "paragraph", "bullet",
      "quotesinglbase", "quotedblbase", "quotedblright", "guillemotright", "ellipsis", "perthousand", null, "questiondown",
      null, "grave", "acute", "circumflex", "tilde", "macron", "breve", "dotaccent",
      "dieresis", null, "ring", "cedilla", null, "hungarumlaut", "ogonek", "caron",
      "emdash", null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
      null, "AE", null, "ordfeminine", null, null, null, null,
      "Lslash", "Oslash", "OE", "ordmasculine", null, null, null, null,
      null, "ae", null, null, null, "dotlessi", null, null,
      "lslash", "oslash", "oe", "germandbls", null, null, null, null  };

  /**
   * Declared before the static block, so it already exists when the block runs and fills it.
   */
  private static final PSArrayObject INSTANCE = new PSArrayObject(NAMES.length);

  static {
    for (String name : NAMES) {
      // The slash prefix is the PostScript syntax for a literal name. Entries are added in code
      // order, so each array position equals its character code.
      INSTANCE.add(PSUtils.getNameFromString("/" + (name != null ? name : ".notdef")));
    }
    // Made read-only only after all 256 adds, so the shared instance cannot be changed by the
    // callers that receive it.
    INSTANCE.makeReadonly();
  }

  private StandardEncoding() {
  }

  /**
   * @return the shared, read-only encoding array of literal names
   */
  public static PSArrayObject getInstance() {
    // Every call returns the same object, not a copy.
    return INSTANCE;
  }
}
