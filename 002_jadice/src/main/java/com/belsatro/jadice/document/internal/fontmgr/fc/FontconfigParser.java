package com.belsatro.jadice.document.internal.fontmgr.fc;

import com.belsatro.util.base.Objects;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Parses Fontconfig configurations to retrieve directories that need to be
 * (recursively) scanned for fonts. The parser currently ignores font
 * substitution instructions for the scanner. Most non-directory related
 * settings should be ignored.
 */
public class FontconfigParser {

  private static final Logger LOG = LoggerFactory.getLogger(FontconfigParser.class);

  /**
   * The loaded flags cache each lookup even when it returns null, so a missing value is looked up
   * only once per parser instance. The cache is not synchronized.
   */
  private boolean userHomeLoaded;

  private String userHome;

  private boolean xdgDataHomeLoaded;

  private String xdgDataHome;

  /**
   * Parses the given Fontconfig file, returning all Fontconfig directories as {@link File} instances.
   * 
   * @param fontConfigFile
   *          a Fontconfig file to parse for font directories
   * @return an array of all font directories relevant to the Fontconfig file
   * @throws IOException
   *           if some I/O exception occurred while parsing
   */
  public File[] parseFontconfig(final File fontConfigFile) throws IOException {
    if (fontConfigFile == null)
      throw new IllegalArgumentException("fontConfigFile must not be null");

    final InputStream inputStream = new FileInputStream(fontConfigFile);
    try {
      return parseFontconfig(inputStream);
    } finally {
      inputStream.close();
    }
  }

  /**
   * Parses the given Fontconfig file, returning all Fontconfig directories as {@link File} instances.
   * 
   * @param fontConfigURL
   *          a Fontconfig file to parse for font directories
   * @return an array of all font directories relevant to the Fontconfig file
   * @throws IOException
   *           if some I/O exception occurred while parsing
   */
  public File[] parseFontconfig(final URL fontConfigURL) throws IOException {
    if (fontConfigURL == null)
      throw new IllegalArgumentException("fontConfigURL must not be null");

    final InputStream inputStream = fontConfigURL.openStream();
    try {
      return parseFontconfig(inputStream);
    } finally {
      inputStream.close();
    }
  }

  /**
   * Parses the given Fontconfig InputStream, returning all Fontconfig directories as {@link File} instances.
   * 
   * @param inputStream
   *          a Fontconfig file to parse for font directories
   * @return an array of all font directories relevant to the Fontconfig file
   * @throws IOException
   *           if some I/O exception occurred while parsing
   */
  protected File[] parseFontconfig(final InputStream inputStream) throws IOException {
    if (inputStream == null)
      throw new IllegalArgumentException("inputStream must not be null");

    final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
    xmlInputFactory.setXMLResolver(new XMLResolver() {

      private static final String FONTS_SCHEMA_FILENAME = "fonts.dtd";

      @Override
      public Object resolveEntity(final String publicID, final String systemID, final String baseURI,
          final String namespace) throws XMLStreamException {
        // The Fontconfig DTD is not present in every configuration and is not
        // needed for any processing, so a bundled copy of it is used instead.
        if (systemID != null && systemID.endsWith(FONTS_SCHEMA_FILENAME)) {
          // getClass() is the anonymous resolver, so the resource is looked up relative to this
          // package.
          return getClass().getResourceAsStream(FONTS_SCHEMA_FILENAME);
        }
        // Resolve every other external DTD or entity to nothing (see CWE-611: Improper Restriction of XML
        // External Entity Reference)
        return new ByteArrayInputStream(new byte[0]);
      }

    });

    final List<File> fontDirectories = new ArrayList<File>();

    try {
      final XMLEventReader eventReader = xmlInputFactory.createXMLEventReader(inputStream);
      // Only dir elements are used, wherever they are nested; all other elements and attributes
      // are ignored.
      while (eventReader.hasNext()) {
        final XMLEvent nextEvent = eventReader.nextEvent();
        if (nextEvent.getEventType() == XMLEvent.START_ELEMENT) {
          final String localPart = nextEvent.asStartElement().getName().getLocalPart();
          if (localPart.equals("dir")) {
            final StartElement startElement = nextEvent.asStartElement();
            final boolean isXDGPrefix = isPrefixWithXdgDataHome(startElement);
            // The event directly after dir is taken as its text; an empty dir is skipped. Only that
            // first character event is read.
            final XMLEvent textEvent = eventReader.nextEvent();
            if (!textEvent.isCharacters())
              continue;
            final String directoryName = textEvent.asCharacters().getData();
            File newDirectory;
            // A leading '~' takes precedence over the xdg prefix, so "~/fonts" with prefix="xdg"
            // is resolved against the user home.
            if (directoryName.startsWith("~"))
              newDirectory = replaceUserHome(directoryName);
            else if (isXDGPrefix)
              newDirectory = applyXdgDataHomePrefix(directoryName);
            else
              newDirectory = new File(directoryName);

            // Unresolvable (null) or non-existent directories are dropped silently. The result
            // keeps document order and any duplicates.
            addIfExists(fontDirectories, newDirectory, directoryName);
          }
        }
      }

    } catch (final XMLStreamException e) {
      // Parser errors are wrapped so callers only need to handle IOException.
      throw new IOException("Failed to parse fontconfig file", e);
    }

    return fontDirectories.toArray(new File[fontDirectories.size()]);
  }

  /**
   * This is true only for an attribute named prefix whose trimmed value is "xdg", so prefix=" xdg
   * " matches as well.
   */
  protected boolean isPrefixWithXdgDataHome(final StartElement startElement) {
    String prefix = null;
    for (final Iterator<?> it = startElement.getAttributes(); it.hasNext();) {
      final Attribute a = (Attribute)it.next();
      if (a.getName().getLocalPart().equals("prefix") && Objects.equals("xdg", a.getValue().trim())) {
        return true;
      }
    }

    return false;
  }

  protected boolean addIfExists(final List<File> fontDirectories, final File newDirFile,
      final String fileNameInXmlForLogging) {
    // null comes from a '~' or xdg path whose base could not be determined.
    if (newDirFile == null) {
      return false;
    } else if (newDirFile.isDirectory()) {
      fontDirectories.add(newDirFile);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Prefixes the given path with the XDG_DATA_HOME environment variable.
   * 
   * @param originalPath
   *          a relative path
   * @return the resulting {@link File} or {@code null} if no base path could
   *         be determined
   */
  protected File applyXdgDataHomePrefix(final String originalPath) {
    // Both strings must be non-empty, because charAt(0) and charAt(length - 1) are read. With '/'
    // as separator, "/home/u/.local/share" and "fonts" give "/home/u/.local/share/fonts". If both
    // sides already carry a separator, the result contains "//".
    final String xdgDataHome = getXdgDataHome();
    File newDirFile = null;
    if (xdgDataHome != null) {
      final StringBuilder newDirNameSb = new StringBuilder();
      newDirNameSb.append(xdgDataHome);
      if (originalPath.charAt(0) == File.separatorChar
          || xdgDataHome.charAt(xdgDataHome.length() - 1) == File.separatorChar) {
        /* The path might already contain a separator. We must not add another one. */
      } else {
        newDirNameSb.append(File.separatorChar);
      }
      newDirNameSb.append(originalPath);
      final String newDirName = newDirNameSb.toString();
      newDirFile = new File(newDirName);

    } else {
      LOG.info("fontconfig path '" + originalPath + "' will be ignored, as the XDG_DATA_HOME could not be determined.");
    }
    return newDirFile;
  }

  /**
   * Replaces the '~' (tilde) at the beginning with the current user home.
   * 
   * @param originalPath
   *          a path starting with '~'
   * @return the resulting {@link File} or {@code null} if no base path could
   *         be determined
   */
  protected File replaceUserHome(final String originalPath) {
    final String userHome = getUserHome();
    File newDirFile = null;
    if (userHome != null) {
      /* we do _not_ want to prefix subpaths. */
      final String withoutHome = originalPath.substring(1);
      final StringBuilder newDirNameSb = new StringBuilder();
      newDirNameSb.append(userHome);
      // The home must be non-empty, because its last character is read.
      if (withoutHome.length() == 0 || withoutHome.charAt(0) == File.separatorChar
          || userHome.charAt(userHome.length() - 1) == File.separatorChar) {
        /* The path might already contain a separator. We must not add another one. */
      } else {
        newDirNameSb.append(File.separatorChar);
      }
      newDirNameSb.append(withoutHome);
      final String newDirName = newDirNameSb.toString();
      newDirFile = new File(newDirName);

    } else {
      // the good news: there can be a lightweight warning, as only paths 
      // containing '~' will be ignored
      LOG.info("fontconfig path '" + originalPath + "' will be ignored, as the user home could not be determined.");
    }
    return newDirFile;
  }

  protected String getXdgDataHome() {
    if (xdgDataHome == null && !xdgDataHomeLoaded) {
      try {
        // A SecurityException from getenv is logged, the value stays null, and the lookup is not
        // repeated.
        xdgDataHome = System.getenv("XDG_DATA_HOME");
      } catch (final Exception e) {
        LOG.warn("Failed to read environment variable XDG_DATA_HOME. Prefixing entries with this value will not be possible", e);
      }
      xdgDataHomeLoaded = true;
    }

    return xdgDataHome;
  }

  protected String getUserHome() {
    if (userHome == null && !userHomeLoaded) {
      try {
        // A failure here leaves userHome null, so every '~' path is skipped for this instance.
        userHome = System.getProperty("user.home");
      } catch (final Exception e) {
        LOG.warn("Failed to access user.home system property. Fontconfig configuration entries containing '~' (tilde) can not be prefixed.", e);
      }
      userHomeLoaded = true;
    }

    return userHome;
  }
}
