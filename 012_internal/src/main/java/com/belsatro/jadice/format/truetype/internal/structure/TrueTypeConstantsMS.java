/*
 * Holds the int IDs that apply when the platform is PLATFORM_ID_MS (0x03): encoding IDs and 16-bit
 * language IDs. The language values follow a pattern that the list itself shows. Regional variants
 * of one language share the low byte and differ in the upper bits, so the English entries are
 * 0x0409, 0x0809, 0x0C09, 0x1009, 0x1409 and 0x1809.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * this interface holds all constant values needed for reading microsoft TrueType table's
 * 'cmap','post' and 'name' <br>
 */

public interface TrueTypeConstantsMS {

  // ------------------------------------------------------------------------------
  // TABLE: name
  // ------------------------------------------------------------------------------
  // ENCODING IDs

  static final int  ENCODING_ID_MS_SYMBOL                               = 0x00;
  /**
   * Encoding IDs run from 0x00 to 0x06 and then skip to 0x0a, so the values 0x07 to 0x09 match no
   * constant here.
   */
  static final int  ENCODING_ID_MS_UNICODE_BMP                          = 0x01;
  static final int  ENCODING_ID_MS_SHIFT_JIS                            = 0x02;
  static final int  ENCODING_ID_MS_PRC                                  = 0x03;
  static final int  ENCODING_ID_MS_BIG5                                 = 0x04;
  static final int  ENCODING_ID_MS_WANSUNG                              = 0x05;
  static final int  ENCODING_ID_MS_JOHAB                                = 0x06;
  /**
   * The same number means something else on another platform: 0x0a is ENCODING_ID_MAC_GURMUKHI
   * under PLATFORM_ID_MAC.
   */
  static final int  ENCODING_ID_MS_UNICODE_FULL                         = 0x0a;

  // ------------------------------------------------------------------------------
  // LANGUAGE IDs

  static final int  LANGUAGE_ID_MS_ALBANIAN_ALBANIA                     = 0x041C;
  /**
   * Entries are listed alphabetically by name, not by value, so the first one, 0x041C, is neither
   * the smallest (0x0402) nor the largest (0x1809). Matching is by exact value: a regional variant
   * that is not listed, such as 0x1C09, equals none of these constants.
   */
  static final int  LANGUAGE_ID_MS_BASQUE_BASQUE                        = 0x042D;
  static final int  LANGUAGE_ID_MS_BYELORUSSIAN_BYELORUSSIA             = 0x0423;
  static final int  LANGUAGE_ID_MS_BULGARIAN_BULGARIA                   = 0x0402;
  static final int  LANGUAGE_ID_MS_CATALAN_CATALAN                      = 0x0403;
  static final int  LANGUAGE_ID_MS_CROATIAN_CROATIAN                    = 0x041A;
  static final int  LANGUAGE_ID_MS_CZECH_CZECH                          = 0x0405;
  static final int  LANGUAGE_ID_MS_DANISH_DANISH                        = 0x0406;
  static final int  LANGUAGE_ID_MS_DUTCH_DUTCH_STANDARD                 = 0x0413;
  /**
   * Dutch shows the step between variants: adding 0x0400 to 0x0413 gives 0x0813.
   */
  static final int  LANGUAGE_ID_MS_DUTCH_BELGIAN_FLEMISH                = 0x0813;
  static final int  LANGUAGE_ID_MS_ENGLISH_AMERICAN                     = 0x0409;
  static final int  LANGUAGE_ID_MS_ENGLISH_BRITISH                      = 0x0809;
  static final int  LANGUAGE_ID_MS_ENGLISH_AUSTRALIAN                   = 0x0C09;
  static final int  LANGUAGE_ID_MS_ENGLISH_CANADIAN                     = 0x1009;
  static final int  LANGUAGE_ID_MS_ENGLISH_NEWZEALAND                   = 0x1409;
  static final int  LANGUAGE_ID_MS_ENGLISH_IRELAND                      = 0x1809;
  static final int  LANGUAGE_ID_MS_ESTONIAN_ESTONIA                     = 0x0425;
  static final int  LANGUAGE_ID_MS_FINNISH_FINNISH                      = 0x040B;
  static final int  LANGUAGE_ID_MS_FRENCH_FRENCH_STANDARD               = 0x040C;
  static final int  LANGUAGE_ID_MS_FRENCH_BELGIAN                       = 0x080C;
  static final int  LANGUAGE_ID_MS_FRENCH_CANADIAN                      = 0x0C0C;
  /**
   * French fills every step from 0x040C to 0x140C, and German does the same from 0x0407 to 0x1407,
   * five values each.
   */
  static final int  LANGUAGE_ID_MS_FRENCH_SWISS                         = 0x100C;
  static final int  LANGUAGE_ID_MS_FRENCH_LUXEMBOURG                    = 0x140C;
  static final int  LANGUAGE_ID_MS_GERMAN_GERMAN_STANDARD               = 0x0407;
  static final int  LANGUAGE_ID_MS_GERMAN_SWISS                         = 0x0807;
  static final int  LANGUAGE_ID_MS_GERMAN_AUSTRIAN                      = 0x0C07;
  static final int  LANGUAGE_ID_MS_GERMAN_LUXEMBOURG                    = 0x1007;
  static final int  LANGUAGE_ID_MS_GERMAN_LIECHTENSTEIN                 = 0x1407;
  static final int  LANGUAGE_ID_MS_GREEK_GREEK                          = 0x0408;
  static final int  LANGUAGE_ID_MS_HUNGARIAN_HUNGARIAN                  = 0x040E;
  static final int  LANGUAGE_ID_MS_ICELANDIC_ICELANDIC                  = 0x040F;
  static final int  LANGUAGE_ID_MS_ITALIAN_ITALIAN_STANDARD             = 0x0410;
  static final int  LANGUAGE_ID_MS_ITALIAN_SWISS                        = 0x0810;
  static final int  LANGUAGE_ID_MS_LATVIAN_LATVIA                       = 0x0426;
  static final int  LANGUAGE_ID_MS_LITHUANIAN_LITHUANIA                 = 0x0427;
  static final int  LANGUAGE_ID_MS_NORWEGIAN_NORWEGIAN_BOKMAL           = 0x0414;
  static final int  LANGUAGE_ID_MS_NORWEGIAN_NORWEGIAN_NYNORSK          = 0x0814;
  static final int  LANGUAGE_ID_MS_POLISH_POLISH                        = 0x0415;
  /**
   * Here the 0x04 upper value belongs to the Brazilian variant and 0x08 to the standard one, so
   * the 0x0400 form is not in every case the variant named STANDARD.
   */
  static final int  LANGUAGE_ID_MS_PORTUGUESE_PORTUGUESE_BRAZILIAN      = 0x0416;
  static final int  LANGUAGE_ID_MS_PORTUGUESE_PORTUGUESE_STANDARD       = 0x0816;
  static final int  LANGUAGE_ID_MS_ROMANIAN_ROMANIA                     = 0x0418;
  static final int  LANGUAGE_ID_MS_RUSSIAN_RUSSIAN                      = 0x0419;
  static final int  LANGUAGE_ID_MS_SLOVAK_SLOVAK                        = 0x041B;
  static final int  LANGUAGE_ID_MS_SLOVENIAN_SLOVENIA                   = 0x0424;
  /**
   * Three Spanish variants share the low byte 0x0A: 0x040A traditional, 0x080A Mexican and 0x0C0A
   * modern.
   */
  static final int  LANGUAGE_ID_MS_SPANISH_SPANISH_TRADITIONAL          = 0x040A;
  static final int  LANGUAGE_ID_MS_SPANISH_MEXICAN                      = 0x080A;
  static final int  LANGUAGE_ID_MS_SPANISH_SPANISH_MODERN               = 0x0C0A;
  static final int  LANGUAGE_ID_MS_SWEDISH_SWEDISH                      = 0x041D;
  static final int  LANGUAGE_ID_MS_TURKISH_TURKISH                      = 0x041F;
  /**
   * The smallest language value in this list is 0x0402 and the largest is 0x1809, so none of them
   * equals a Mac language ID, since those stay at or below 0x96.
   */
  static final int  LANGUAGE_ID_MS_UKRAINIAN_UKRAINE                    = 0x0422;

}
