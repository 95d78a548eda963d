/*
 * Holds the int IDs that apply when the platform is PLATFORM_ID_MAC (0x01): encoding IDs and
 * language IDs. Both lists use small numbers that overlap each other, so the field a value was
 * read from decides its meaning: 0x02 is ENCODING_ID_MAC_CHINESE as an encoding but
 * LANGUAGE_ID_MAC_GERMAN as a language. No Mac language ID reaches 0x0402, the smallest MS
 * language ID, so the two language sets share no value.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * this interface holds all constant values needed for reading macintosh TrueType table's
 * <tt>'name'</tt> and <tt>post</tt> <br>
 */

public interface TrueTypeConstantsMac {

  // ------------------------------------------------------------------------------
  // TABLE: name
  // ------------------------------------------------------------------------------
  // ENCODING IDs
  static final int  ENCODING_ID_MAC_ROMAN                               = 0x00;
  /**
   * Every integer from 0x00 to 0x20 has exactly one encoding constant, 33 in all, so any value
   * above ENCODING_ID_MAC_UNINTERPRETED (0x20) names no encoding here.
   */
  static final int  ENCODING_ID_MAC_JAPANESE                            = 0x01;
  /**
   * The encoding list has a Chinese value at 0x02 and a simplified one at 0x19, while the language
   * list uses other numbers again, 0x13 for traditional and 0x21 for simplified. An encoding
   * constant therefore cannot stand in for the matching language.
   */
  static final int  ENCODING_ID_MAC_CHINESE                             = 0x02;
  static final int  ENCODING_ID_MAC_KOREAN                              = 0x03;
  static final int  ENCODING_ID_MAC_ARABIC                              = 0x04;
  static final int  ENCODING_ID_MAC_HEBREW                              = 0x05;
  static final int  ENCODING_ID_MAC_GREEK                               = 0x06;
  static final int  ENCODING_ID_MAC_RUSSIAN                             = 0x07;
  static final int  ENCODING_ID_MAC_RSYMBOL                             = 0x08;
  static final int  ENCODING_ID_MAC_DEVANAGARI                          = 0x09;
  static final int  ENCODING_ID_MAC_GURMUKHI                            = 0x0a;
  static final int  ENCODING_ID_MAC_GUJARATI                            = 0x0b;
  static final int  ENCODING_ID_MAC_ORIYA                               = 0x0c;
  static final int  ENCODING_ID_MAC_BENGALI                             = 0x0d;
  static final int  ENCODING_ID_MAC_TAMIL                               = 0x0e;
  static final int  ENCODING_ID_MAC_TELUGU                              = 0x0f;
  /**
   * Script order differs between the lists: ENCODING_ID_MAC_TAMIL is 0x0e and
   * ENCODING_ID_MAC_KANNADA is 0x10, while LANGUAGE_ID_MAC_TAMIL is 0x4a and
   * LANGUAGE_ID_MAC_KANNADA is 0x49. No fixed offset maps one list onto the other.
   */
  static final int  ENCODING_ID_MAC_KANNADA                             = 0x10;
  static final int  ENCODING_ID_MAC_MALAYALAM                           = 0x11;
  static final int  ENCODING_ID_MAC_SINHALESE_TRADITIONAL               = 0x12;
  static final int  ENCODING_ID_MAC_BURMESE                             = 0x13;
  static final int  ENCODING_ID_MAC_KHMER                               = 0x14;
  static final int  ENCODING_ID_MAC_THAI                                = 0x15;
  static final int  ENCODING_ID_MAC_LAOTIAN                             = 0x16;
  /**
   * Georgian and Armenian are 0x17 and 0x18 as encodings but 0x34 and 0x33 as languages, so their
   * order flips between the two lists.
   */
  static final int  ENCODING_ID_MAC_GEORGIAN                            = 0x17;
  static final int  ENCODING_ID_MAC_ARMENIAN                            = 0x18;
  static final int  ENCODING_ID_MAC_CHINESE_SIMPLIFIED                  = 0x19;
  static final int  ENCODING_ID_MAC_TIBETAN                             = 0x1a;
  /**
   * Mongolian appears once as an encoding, 0x1b, but twice as a language, 0x39 and 0x3a, so more
   * than one language value can go with one encoding value.
   */
  static final int  ENCODING_ID_MAC_MONGOLIAN                           = 0x1b;
  static final int  ENCODING_ID_MAC_GEEZ                                = 0x1c;
  static final int  ENCODING_ID_MAC_SLAVIC                              = 0x1d;
  static final int  ENCODING_ID_MAC_VIETNAMESE                          = 0x1e;
  static final int  ENCODING_ID_MAC_SINDHI                              = 0x1f;
  /**
   * This is the highest encoding constant; the language list continues past it up to 0x96.
   */
  static final int  ENCODING_ID_MAC_UNINTERPRETED                       = 0x20;

  // ------------------------------------------------------------------------------
  // LANGUAGE IDs

  static final int  LANGUAGE_ID_MAC_ENGLISH                             = 0x00;
  /**
   * Languages run without a gap from 0x00 to 0x5e, 95 values, then resume at 0x80. The values 0x5f
   * to 0x7f, and any above 0x96, match no constant; there are 118 language constants in all.
   */
  static final int  LANGUAGE_ID_MAC_FRENCH                              = 0x01;
  static final int  LANGUAGE_ID_MAC_GERMAN                              = 0x02;
  static final int  LANGUAGE_ID_MAC_ITALIA                              = 0x03;
  static final int  LANGUAGE_ID_MAC_DUTCH                               = 0x04;
  static final int  LANGUAGE_ID_MAC_SWEDISH                             = 0x05;
  static final int  LANGUAGE_ID_MAC_SPANISH                             = 0x06;
  static final int  LANGUAGE_ID_MAC_DANISH                              = 0x07;
  static final int  LANGUAGE_ID_MAC_PORTUGESE                           = 0x08;
  static final int  LANGUAGE_ID_MAC_NORWEGIAN                           = 0x09;
  static final int  LANGUAGE_ID_MAC_HEBREW                              = 0x0a;
  /**
   * Japanese is 0x0b as a language but 0x01 as an encoding, and 0x0b as an encoding is
   * ENCODING_ID_MAC_GUJARATI.
   */
  static final int  LANGUAGE_ID_MAC_JAPANESE                            = 0x0b;
  static final int  LANGUAGE_ID_MAC_ARABIC                              = 0x0c;
  static final int  LANGUAGE_ID_MAC_FINNISH                             = 0x0d;
  /**
   * Greek appears again as LANGUAGE_ID_MAC_GREEK_POLYTONIC at 0x94, while the Greek encoding is
   * 0x06, a different number again.
   */
  static final int  LANGUAGE_ID_MAC_GREEK                               = 0x0e;
  static final int  LANGUAGE_ID_MAC_ICELANDIC                           = 0x0f;
  static final int  LANGUAGE_ID_MAC_MALTESE                             = 0x10;
  static final int  LANGUAGE_ID_MAC_TURKISH                             = 0x11;
  static final int  LANGUAGE_ID_MAC_CROATIAN                            = 0x12;
  static final int  LANGUAGE_ID_MAC_CHINESE_TRADITIONAL                 = 0x13;
  static final int  LANGUAGE_ID_MAC_URDU                                = 0x14;
  static final int  LANGUAGE_ID_MAC_HINDI                               = 0x15;
  static final int  LANGUAGE_ID_MAC_THAI                                = 0x16;
  /**
   * Korean is 0x17 here and 0x03 as an encoding, and 0x03 as a language is LANGUAGE_ID_MAC_ITALIA.
   */
  static final int  LANGUAGE_ID_MAC_KOREAN                              = 0x17;
  static final int  LANGUAGE_ID_MAC_LITHUANIAN                          = 0x18;
  static final int  LANGUAGE_ID_MAC_POLISH                              = 0x19;
  static final int  LANGUAGE_ID_MAC_HUNGARIAN                           = 0x1a;
  static final int  LANGUAGE_ID_MAC_ESTONIAN                            = 0x1b;
  static final int  LANGUAGE_ID_MAC_LATVIAN                             = 0x1c;
  static final int  LANGUAGE_ID_MAC_SAMI                                = 0x1d;
  static final int  LANGUAGE_ID_MAC_FAROESE                             = 0x1e;
  static final int  LANGUAGE_ID_MAC_FARSI_PERSIAN                       = 0x1f;
  /**
   * 0x20 is also the value of ENCODING_ID_MAC_UNINTERPRETED, and the Russian encoding is 0x07. A
   * Russian language check must therefore use this constant, and a 0x20 read from the encoding
   * field would still match it.
   */
  static final int  LANGUAGE_ID_MAC_RUSSIAN                             = 0x20;
  static final int  LANGUAGE_ID_MAC_CHINESE_SIMPLIFIED                  = 0x21;
  static final int  LANGUAGE_ID_MAC_FLEMISH                             = 0x22;
  /**
   * Irish has two values: 0x23 here and LANGUAGE_ID_MAC_IRISH_DOT_ABOVE at 0x92 in the upper
   * block.
   */
  static final int  LANGUAGE_ID_MAC_IRISH                               = 0x23;
  static final int  LANGUAGE_ID_MAC_ALBANIAN                            = 0x24;
  static final int  LANGUAGE_ID_MAC_ROMANIAN                            = 0x25;
  static final int  LANGUAGE_ID_MAC_CZECH                               = 0x26;
  static final int  LANGUAGE_ID_MAC_SLOVAK                              = 0x27;
  static final int  LANGUAGE_ID_MAC_SLOVENIAN                           = 0x28;
  static final int  LANGUAGE_ID_MAC_YIDDISH                             = 0x29;
  static final int  LANGUAGE_ID_MAC_SERBIAN                             = 0x2a;
  static final int  LANGUAGE_ID_MAC_MACEDONIAN                          = 0x2b;
  static final int  LANGUAGE_ID_MAC_BULGARIAN                           = 0x2c;
  static final int  LANGUAGE_ID_MAC_UKRAINIAN                           = 0x2d;
  static final int  LANGUAGE_ID_MAC_BYELORUSSIAN                        = 0x2e;
  static final int  LANGUAGE_ID_MAC_UZBEK                               = 0x2f;
  static final int  LANGUAGE_ID_MAC_KAZAKH                              = 0x30;
  /**
   * Azerbaijani has three values spread over both blocks: 0x31 and 0x32 here, and
   * LANGUAGE_ID_MAC_AZERBAIJANI_ROMAN at 0x96, the last constant of the list.
   */
  static final int  LANGUAGE_ID_MAC_AZERBAIJANI_CYRILLIC                = 0x31;
  static final int  LANGUAGE_ID_MAC_AZERBAIJANI_ARABIC                  = 0x32;
  static final int  LANGUAGE_ID_MAC_ARMENIAN                            = 0x33;
  static final int  LANGUAGE_ID_MAC_GEORGIAN                            = 0x34;
  static final int  LANGUAGE_ID_MAC_MOLDAVIAN                           = 0x35;
  static final int  LANGUAGE_ID_MAC_KIRGHIZ                             = 0x36;
  static final int  LANGUAGE_ID_MAC_TAJIKI                              = 0x37;
  static final int  LANGUAGE_ID_MAC_TURKMEN                             = 0x38;
  static final int  LANGUAGE_ID_MAC_MONGOLIAN_MONGOLIAN                 = 0x39;
  static final int  LANGUAGE_ID_MAC_MONGOLIAN_CYRILLIC                  = 0x3a;
  static final int  LANGUAGE_ID_MAC_PASHTO                              = 0x3b;
  static final int  LANGUAGE_ID_MAC_KURDISH                             = 0x3c;
  static final int  LANGUAGE_ID_MAC_KASHMIRI                            = 0x3d;
  static final int  LANGUAGE_ID_MAC_SINDHI                              = 0x3e;
  static final int  LANGUAGE_ID_MAC_TIBETAN                             = 0x3f;
  static final int  LANGUAGE_ID_MAC_NEPALI                              = 0x40;
  static final int  LANGUAGE_ID_MAC_SANSKRIT                            = 0x41;
  static final int  LANGUAGE_ID_MAC_MARATHI                             = 0x42;
  static final int  LANGUAGE_ID_MAC_BENGALI                             = 0x43;
  static final int  LANGUAGE_ID_MAC_ASSAMESE                            = 0x44;
  static final int  LANGUAGE_ID_MAC_GUJARATI                            = 0x45;
  static final int  LANGUAGE_ID_MAC_PUNJABI                             = 0x46;
  static final int  LANGUAGE_ID_MAC_ORIYA                               = 0x47;
  static final int  LANGUAGE_ID_MAC_MALAYALAM                           = 0x48;
  static final int  LANGUAGE_ID_MAC_KANNADA                             = 0x49;
  static final int  LANGUAGE_ID_MAC_TAMIL                               = 0x4a;
  static final int  LANGUAGE_ID_MAC_TELUGU                              = 0x4b;
  static final int  LANGUAGE_ID_MAC_SINHALESE                           = 0x4c;
  static final int  LANGUAGE_ID_MAC_BURMESE                             = 0x4d;
  static final int  LANGUAGE_ID_MAC_KHMER                               = 0x4e;
  static final int  LANGUAGE_ID_MAC_LAO                                 = 0x4f;
  static final int  LANGUAGE_ID_MAC_VIETNAMESE                          = 0x50;
  static final int  LANGUAGE_ID_MAC_INDONESIAN                          = 0x51;
  static final int  LANGUAGE_ID_MAC_TAGALONG                            = 0x52;
  /**
   * The two Malay values sit next to each other, 0x53 and 0x54, unlike the Azerbaijani ones.
   */
  static final int  LANGUAGE_ID_MAC_MALAY_ROMAN                         = 0x53;
  static final int  LANGUAGE_ID_MAC_MALAY_ARABIC                        = 0x54;
  static final int  LANGUAGE_ID_MAC_AMHARIC                             = 0x55;
  static final int  LANGUAGE_ID_MAC_TIGRINYA                            = 0x56;
  static final int  LANGUAGE_ID_MAC_GALLA                               = 0x57;
  static final int  LANGUAGE_ID_MAC_SOMALI                              = 0x58;
  static final int  LANGUAGE_ID_MAC_SWAHILI                             = 0x59;
  static final int  LANGUAGE_ID_MAC_KINYARWANDA_RUANDA                  = 0x5a;
  static final int  LANGUAGE_ID_MAC_RUNDI                               = 0x5b;
  static final int  LANGUAGE_ID_MAC_NYANJA_CHEWA                        = 0x5c;
  static final int  LANGUAGE_ID_MAC_MALAGASY                            = 0x5d;
  /**
   * This is the last value of the lower block; 0x5e + 1 = 0x5f is the first number with no
   * language constant.
   */
  static final int  LANGUAGE_ID_MAC_ESPERANTO                           = 0x5e;

  /**
   * The upper block starts at 0x80, which leaves 33 unassigned values (0x5f to 0x7f) between the
   * blocks. It holds 23 values, up to 0x96.
   */
  static final int  LANGUAGE_ID_MAC_WELSH                               = 0x80;
  static final int  LANGUAGE_ID_MAC_BASQUE                              = 0x81;
  static final int  LANGUAGE_ID_MAC_CATALAN                             = 0x82;
  static final int  LANGUAGE_ID_MAC_LATIN                               = 0x83;
  static final int  LANGUAGE_ID_MAC_QUENCHUA                            = 0x84;
  static final int  LANGUAGE_ID_MAC_GUARANI                             = 0x85;
  static final int  LANGUAGE_ID_MAC_AYMARA                              = 0x86;
  static final int  LANGUAGE_ID_MAC_TATAR                               = 0x87;
  static final int  LANGUAGE_ID_MAC_UIGHUR                              = 0x88;
  static final int  LANGUAGE_ID_MAC_DZONGKHA                            = 0x89;
  static final int  LANGUAGE_ID_MAC_JAVANESE_ROMAN                      = 0x8a;
  static final int  LANGUAGE_ID_MAC_SUNDANESE_ROMAN                     = 0x8b;
  static final int  LANGUAGE_ID_MAC_GALICIAN                            = 0x8c;
  static final int  LANGUAGE_ID_MAC_AFRIKAANS                           = 0x8d;
  static final int  LANGUAGE_ID_MAC_BRETON                              = 0x8e;
  static final int  LANGUAGE_ID_MAC_INUKTITUT                           = 0x8f;
  static final int  LANGUAGE_ID_MAC_SCOTTISH                            = 0x90;
  static final int  LANGUAGE_ID_MAC_MANX                                = 0x91;
  static final int  LANGUAGE_ID_MAC_IRISH_DOT_ABOVE                     = 0x92;
  static final int  LANGUAGE_ID_MAC_TONGAN                              = 0x93;
  static final int  LANGUAGE_ID_MAC_GREEK_POLYTONIC                     = 0x94;
  static final int  LANGUAGE_ID_MAC_GREENLANDIC                         = 0x95;
  /**
   * The largest Mac language value, 0x96 (150), still fits in one unsigned byte.
   */
  static final int  LANGUAGE_ID_MAC_AZERBAIJANI_ROMAN                   = 0x96;

}
