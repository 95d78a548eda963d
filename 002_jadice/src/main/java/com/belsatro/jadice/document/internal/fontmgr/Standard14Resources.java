/*
 * Holds classpath resource paths and font names for substitutes of the three families named by the
 * constant prefixes, in four styles each. It also tells whether the optional module with those
 * fonts is on the classpath. Presence is inferred from loading one marker class, and no font
 * resource is opened here.
 */
package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;

/**
 * Provides the resource paths and names of the substitute fonts for the
 * standard 14 fonts and detects whether they are present. The detection is
 * realized by a simple Class.forName().
 */
public class Standard14Resources {
  public static final String COURIER_PATH = "/com/belsatro/jadice/fonts/mono/Cousine-Regular.ttf";
  public static final String COURIER_ITALIC_PATH = "/com/belsatro/jadice/fonts/mono/Cousine-Italic.ttf";
  public static final String COURIER_BOLD_PATH = "/com/belsatro/jadice/fonts/mono/Cousine-Bold.ttf";
  public static final String COURIER_BOLDITALIC_PATH = "/com/belsatro/jadice/fonts/mono/Cousine-BoldItalic.ttf";
  public static final String COURIER_NAME = "Cousine";
  /**
   * Each style name is the family name with a suffix appended, for example the base name plus
   * "-Italic".
   */
  public static final String COURIER_OBLIQUE_NAME = COURIER_NAME + "-Italic";
  public static final String COURIER_BOLD_NAME = COURIER_NAME + "-Bold";
  public static final String COURIER_BOLDOBLIQUE_NAME = COURIER_NAME + "-BoldItalic";

  public static final String HELVETICA_PATH = "/com/belsatro/jadice/fonts/sans/Arimo-Regular.ttf";
  public static final String HELVETICA_ITALIC_PATH = "/com/belsatro/jadice/fonts/sans/Arimo-Italic.ttf";
  public static final String HELVETICA_BOLD_PATH = "/com/belsatro/jadice/fonts/sans/Arimo-Bold.ttf";
  public static final String HELVETICA_BOLDITALIC_PATH = "/com/belsatro/jadice/fonts/sans/Arimo-BoldItalic.ttf";
  public static final String HELVETICA_NAME = "Arimo";
  public static final String HELVETICA_OBLIQUE_NAME = HELVETICA_NAME + "-Italic";
  public static final String HELVETICA_BOLD_NAME = HELVETICA_NAME + "-Bold";
  public static final String HELVETICA_BOLDOBLIQUE_NAME = HELVETICA_NAME + "-BoldItalic";

  public static final String TIMES_PATH = "/com/belsatro/jadice/fonts/serif/Tinos-Regular.ttf";
  public static final String TIMES_ITALIC_PATH = "/com/belsatro/jadice/fonts/serif/Tinos-Italic.ttf";
  public static final String TIMES_BOLD_PATH = "/com/belsatro/jadice/fonts/serif/Tinos-Bold.ttf";
  public static final String TIMES_BOLDITALIC_PATH = "/com/belsatro/jadice/fonts/serif/Tinos-BoldItalic.ttf";
  public static final String TIMES_NAME = "Tinos";
  public static final String TIMES_ITALIC_NAME = TIMES_NAME + "-Italic";
  public static final String TIMES_BOLD_NAME = TIMES_NAME + "-Bold";
  public static final String TIMES_BOLDITALIC_NAME = TIMES_NAME + "-BoldItalic";

  /**
   * This is a fixed-size list from Arrays.asList, so add or remove throw
   * UnsupportedOperationException.
   */
  public static final Collection<String> SUBSTITUTE_PATHS = Arrays.asList(COURIER_PATH,
          COURIER_ITALIC_PATH, COURIER_BOLD_PATH, COURIER_BOLDITALIC_PATH, HELVETICA_PATH,
          HELVETICA_ITALIC_PATH, HELVETICA_BOLD_PATH, HELVETICA_BOLDITALIC_PATH, TIMES_PATH,
          TIMES_ITALIC_PATH, TIMES_BOLD_PATH, TIMES_BOLDITALIC_PATH);
  /**
   * Names run parallel to SUBSTITUTE_PATHS, so entry i here names the font at entry i there; for
   * example, index 1 pairs the italic path with the oblique name.
   */
  public static final Collection<String> SUBSTITUTE_NAMES = Arrays.asList(COURIER_NAME,
          COURIER_OBLIQUE_NAME, COURIER_BOLD_NAME, COURIER_BOLDOBLIQUE_NAME, HELVETICA_NAME,
          HELVETICA_OBLIQUE_NAME, HELVETICA_BOLD_NAME, HELVETICA_BOLDOBLIQUE_NAME, TIMES_NAME,
          TIMES_ITALIC_NAME, TIMES_BOLD_NAME, TIMES_BOLDITALIC_NAME);

  /**
   * The module counts as present exactly when this class can be loaded; the loaded class itself is
   * never used.
   */
  static final String PRESENCE_MARKER_CLASS = "com.belsatro.jadice.fonts.PresenceMarker";

  private static final Logger LOG = LoggerFactory.getLogger(Standard14Resources.class);

  private Standard14Resources() {
    // not intended to be instantiated
  }

  /**
   * Detects whether the optional standard 14 fonts module is present in the
   * classpath.
   * 
   * @return {@code true} if the fonts module is present, {@code false}
   *         otherwise.
   */
  public static boolean detectPresence() {
    Class<?> clazz = null;
    try {
      // The one-argument forName also initializes the class, so a failing static initializer
      // surfaces below as a LinkageError.
      clazz = Class.forName(PRESENCE_MARKER_CLASS);
    } catch (final ClassNotFoundException e) {
      // This is the expected outcome when the module is absent, so it only produces an info
      // message.
      LOG.info("Optional 'Standard 14 Fonts' not available.");
    } catch (final LinkageError e) {
      // LinkageError is an Error, not an Exception, so it needs its own catch. It means the class
      // was found but could not be linked or initialized.
      LOG.warn("Linkage error. 'Standard 14 Fonts' not available.", e);
    } catch (final Exception e) {
      LOG.warn("General error. 'Standard 14 Fonts' not available.", e);
    }

    // clazz stays null on every caught path, so any failure reports false.
    return clazz != null;
  }
}
