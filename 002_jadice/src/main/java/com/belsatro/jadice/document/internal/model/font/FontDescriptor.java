package com.belsatro.jadice.document.internal.model.font;

import java.io.Serializable;

/**
 * This class is supposed to be immutable.
 */
public class FontDescriptor implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Tells where the font comes from. SYSTEM is the preferred kind whenever possible.
   */
  public enum Type {
    /**
     * A JVM provided font, either via GE or JRE.
     * Whenever possible, these fonts should be preferred over any
     * other font.
     */
    SYSTEM, 
    TRUE_TYPE, 
    TYPE1, 
    EXTENDED_RENDER_ELEMENT
  }
  
  /**
   * Besides the four style combinations, UNKNOWN covers a style that cannot be determined.
   */
  public enum Style {
    PLAIN,
    BOLD,
    ITALIC,
    BOLD_ITALIC,
    UNKNOWN;
  }
  
  /**
   * All fields are final and assigned only by the constructor. FontStyle likewise has only final
   * fields, so nothing here changes after construction.
   */
  private final FontStyle fontStyleData;
  
  /**
   * The postscript name as specified in the font and as used in {@link Font#getFontName()} for a
   * {@link SystemFont}.
   */
  private final String postscriptName;
 
  /**
   * The name under which this font type is known in the document, which might or might not be
   * the same as its {@link #postscriptName}. For easier naming, we use the (former) {@link IFont} name.
   */
  private final String defaultFontName;
  
  /**
   * The family name for this font type as specified in the document or the font. Used e.g. by {@link SystemFont}'s.
   */
  private final String defaultFamilyName;
  
  /**
   * Main Constructor.
   * @param fontStyleData
   * @param defaultFamilyName
   * @param postscriptName
   * @param defaultFontName
   */
  public FontDescriptor(
                        final FontStyle fontStyleData, 
                        final String defaultFamilyName,
                        final String postscriptName, 
                        final String defaultFontName) {
    // No argument is checked, so any of them may be null, and toString then prints "null". The
    // three names are all strings in the order family, PostScript name, document name, so swapped
    // arguments still compile.
    this.fontStyleData = fontStyleData;
    this.defaultFamilyName = defaultFamilyName;
    this.postscriptName = postscriptName;
    this.defaultFontName = defaultFontName;
  }

  public FontStyle getFontStyleData() {
    return fontStyleData;
  }

  /**
   * The family name for this font type as specified in the document or the font. Used e.g. by {@link SystemFont}'s.
   */
  public String getDefaultFamilyName() {
    return defaultFamilyName;
  }
  
  /**
   * The postscript name as specified in the font and as used in {@link Font#getFontName()} for a
   * {@link SystemFont}.
   */
  public String getPostscriptName() {
    return postscriptName;
  }

  /**
   * The name under which this font type is known in the document, which might or might not be
   * the same as its {@link #postscriptName}. For easier naming, we use the (former) {@link IFont} name.
   */
  public String getDefaultFontName() {
    return defaultFontName;
  }

  @Override
  public String toString() {
    return "FontDescriptor [fontStyleData=" + fontStyleData + ", postscriptName=" + postscriptName + ", defaultFontName=" + defaultFontName + ", defaultFamilyName=" + defaultFamilyName + "]";
  }
  
  
  
}
