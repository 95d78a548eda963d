/*
 * Enumerates the reference documents that Refer annotations point to. Each constant carries a
 * display title, a major and minor version number, a release year and an optional edition label,
 * all fixed at construction and only read back through the getters.
 */
package com.belsatro.jadice.document.internal.specref;

public enum Spec {
  PDF32000_1("PDF 32000-1:2008", 1, 7, 2008),
  PDF32000_1_EXT3("PDF 32000-1:2008 ExtensionLevel 3", 1, 7, 2008),
  ISO19005_1("PDF/A-1", 1, 4, 2005),
  TIFF6("TIFF 6.0", 6, 0, 1993, "final");

  private String  title;
  private int     majorVersion;
  private int     minorVersion;
  private int     releaseYear;
  private String  edition;

  /**
   * Delegates with a null edition, so getEdition returns null for every constant except TIFF6.
   */
  private Spec(String title, int majorVersion, int minorVersion, int releaseYear) {
    this(title, majorVersion, minorVersion, releaseYear, null);
  }
  
  private Spec(String title, int majorVersion, int minorVersion, int releaseYear, String edition) {
    this.title = title;
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
    this.releaseYear = releaseYear;
    this.edition = edition;
  }

  public String getTitle () {
    return title;
  }

  public int getMajorVersion () {
    return majorVersion;
  }
  
  public int getMinorVersion () {
    return minorVersion;
  }
  
  public int getReleaseYear () {
    return releaseYear;
  }
  
  /**
   * This can be 'final' or 'provisional', it's optional.
   * @return the edition, or <code>null</code> if not set
   */
  public String getEdition () {
    return edition;
  }
}
