/*
 * Groups the int constants used while reading TrueType data: table tags packed as four bytes into
 * one int, platform IDs, Unicode encoding IDs, name IDs, the fixed sizes of the directory's offset
 * subtable and of each entry, and version values. As interface fields they are implicitly public
 * static final, and any implementing class can use them without qualification.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * this interface holds all constant values needed for reading TrueType tables <br>
 */

public interface TrueTypeConstants {

  /**
   * Each tag holds its four bytes high byte first, the same layout TableDirectoryEntry.toString
   * unpacks, so these values match TableDirectory keys when tags were added in that packed form.
   * All are below 0x80000000, so their signed order in the directory map equals their unsigned
   * order.
   */
  static final int  TABLE_DIRECTORY_TAG_cmap                            = 0x636d6170;
  static final int  TABLE_DIRECTORY_TAG_glyf                            = 0x676c7966;
  static final int  TABLE_DIRECTORY_TAG_head                            = 0x68656164;
  static final int  TABLE_DIRECTORY_TAG_hhea                            = 0x68686561;
  static final int  TABLE_DIRECTORY_TAG_hmtx                            = 0x686d7478;
  static final int  TABLE_DIRECTORY_TAG_loca                            = 0x6c6f6361;
  static final int  TABLE_DIRECTORY_TAG_maxp                            = 0x6d617870;
  static final int  TABLE_DIRECTORY_TAG_name                            = 0x6e616d65;
  static final int  TABLE_DIRECTORY_TAG_post                            = 0x706f7374;
  static final int  TABLE_DIRECTORY_TAG_os_2                            = 0x4f532f32;

  // ------------------------------------------------------------------------------
  // further table tags

  static final int  TABLE_DIRECTORY_TAG_GDEF                            = 0x47444546;
  static final int  TABLE_DIRECTORY_TAG_GPOS                            = 0x47504f53;
  static final int  TABLE_DIRECTORY_TAG_GSUB                            = 0x47535542;

  static final int  TABLE_DIRECTORY_TAG_mort                            = 0x6d6f7274;
  static final int  TABLE_DIRECTORY_TAG_fdsc                            = 0x66647363;
  static final int  TABLE_DIRECTORY_TAG_fvar                            = 0x66766172;
  static final int  TABLE_DIRECTORY_TAG_feat                            = 0x66656174;
  static final int  TABLE_DIRECTORY_TAG_EBLC                            = 0x45424c43;

  /**
   * Encoding IDs overlap across platforms, so a value has to be read together with its platform:
   * 0x03 is ENCODING_ID_UNICODE_2_0_BMP here, ENCODING_ID_MS_PRC under PLATFORM_ID_MS and
   * ENCODING_ID_MAC_KOREAN under PLATFORM_ID_MAC.
   */
  static final int  PLATFORM_ID_UNICODE                                 = 0x00;
  static final int  PLATFORM_ID_MAC                                     = 0x01;
  static final int  PLATFORM_ID_MS                                      = 0x03;

  // ------------------------------------------------------------------------------

  static final int  FONT_DIRECTORY_OFFSET_SUBTABLE_LENGTH               = 12;
  /**
   * Sixteen bytes hold four 4-byte values, one for each field of TableDirectoryEntry. If the
   * entries follow the 12-byte offset subtable directly, entry i starts at 12 + 16 * i, so entry 3
   * starts at byte 60.
   */
  static final int  TABLE_DIRECTORY_ENTRY_LENGTH                        = 16;

  // ------------------------------------------------------------------------------
  // TrueType versions

  static final int  TT_VERSION_ttcf                                     = 0x74746366;   // 'ttcf'
  static final int  TT_VERSION_v1tt                                     = 0x00010000;   // 1.0
  static final int  TT_VERSION_true                                     = 0x74727565;   // 'true'

  // ------------------------------------------------------------------------------
  // ENCODING IDs

  static final int  ENCODING_ID_UNICODE_1_0                             = 0x00;
  /**
   * These values run without a gap from 0x00 to 0x04, and each of them also names a different
   * encoding in the MS and Mac lists.
   */
  static final int  ENCODING_ID_UNICODE_1_1                             = 0x01;
  static final int  ENCODING_ID_UNICODE_ISO10646_1993                   = 0x02;
  static final int  ENCODING_ID_UNICODE_2_0_BMP                         = 0x03;
  static final int  ENCODING_ID_UNICODE_2_0_FULL                        = 0x04;

  // ------------------------------------------------------------------------------
  // name ID

  static final int  NAMEID_COPYRIGHT                                    = 0x00;

  static final int  NAMEID_FONT_FAMILY                                  = 0x01;

  static final int  NAMEID_FONT_SUBFAMILY                               = 0x02;

  static final int  NAMEID_UNIQUE_SUBFAMILY_ID                          = 0x03;

  static final int  NAMEID_FULL_NAME                                    = 0x04;

  static final int  NAMEID_NAME_TABLE_VERSION                           = 0x05;

  static final int  NAMEID_POSTSCRIPT_NAME                              = 0x06;
  static final int  NAMEID_TRADEMARK_NOTICE                             = 0x07;
  static final int  NAMEID_MANUFACTURER_NAME                            = 0x08;
  static final int  NAMEID_DESIGNER                                     = 0x09;
  static final int  NAMEID_DESCRIPTION                                  = 0x0a;

  static final int  NAMEID_URL_FONT_VENDOR                              = 0x0b;
  static final int  NAMEID_URL_FONT_DESIGNER                            = 0x0c;
  static final int  NAMEID_LICENSE                                      = 0x0d;
  static final int  NAMEID_URL_LICENSE                                  = 0x0e;
  /**
   * No constant has the value 0x0f, so the name IDs jump from 0x0e to 0x10, and a loop over
   * consecutive IDs meets one value that has no name here.
   */
  static final int  NAMEID_PREFERRED_FAMILY                             = 0x10;
  static final int  NAMEID_PREFERRED_SUBFAMILY                          = 0x11;
  static final int  NAMEID_COMPATIBLE_FULL                              = 0x12;
  static final int  NAMEID_SAMPLE_TEXT                                  = 0x13;
}
