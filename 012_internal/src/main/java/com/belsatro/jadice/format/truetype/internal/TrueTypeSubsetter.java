package com.belsatro.jadice.format.truetype.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.format.truetype.internal.profile.TrueTypeProfile;

/**
 * Builds a TrueType font holding only the glyphs that the added mappings need.
 */
public interface TrueTypeSubsetter {

  /**
   * Prepares the subset of the given font, with the tables the profile sets up.
   */
  void init(TrueTypeFont inputFont, TrueTypeProfile profile);

  /**
   * @return the subset font with a cmap per added (platform, encoding) pair
   */
  TrueTypeFont getSubsetFont() throws JadiceException;

  /**
   * @return whether the input font has a Unicode cmap, which {@link #addMapping(int, int, int)}
   *         needs
   */
  boolean unicodeAvailable();

  /**
   * Maps the code to the glyph the input font's Unicode cmap gives for it.
   */
  void addMapping(int platformID, int platformSpecificID, int unicode) throws JadiceException;

  void addMapping(int platformID, int platformSpecificID, int cid, int gid) throws JadiceException;

  /**
   * @return whether the mapping of the code to gid was added
   */
  boolean hasMapping(int platformID, int platformSpecificID, int cid, int gid);
}
