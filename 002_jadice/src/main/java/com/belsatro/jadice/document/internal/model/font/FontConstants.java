package com.belsatro.jadice.document.internal.model.font;

public class FontConstants {

  /**
   * The name used for the so-called .notdef entry in a font as per spec.<br>
   * <small>I18N</small>
   */
  public static final String NOT_DEF_GLYPH_NAME = ".notdef";
  
  /**
   * Name of the .null glyph entry, used in the same way as the .notdef name above.
   */
  public static final String NULL_GLYPH_NAME = ".null";
  
}
