package com.belsatro.jadice.document;

import com.belsatro.util.base.Objects;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Provides basic information about the artifact which is present on the current runtime classpath.
 * 
 * 
 */
public class ProductInformation {

  /**
   * This classes LOGGER
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ProductInformation.class);

  /** The artifact's jar's contained jar manifest's relative path */
  private static final String MANIFEST_RESOURCE_PATH = "META-INF/MANIFEST.MF";

  /** The date format used to format the artifact's jar's contained jar manifest's Built-Timestamp entry */
  private static DateFormat BUILD_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * The composite ID of the JAR as <code>com.belsatro.util:belsatro-util</code>
   * 
   */
  private static final Attributes.Name IMPLEMENTATION_ARTIFACT = new Attributes.Name("Implementation-Artifact");

  /**
   * The composite IDs of the builds's artifacts as <code>com.belsatro.util:belsatro-util;com.belsatro.util:belsatro-lizenz</code>
   */
  private static final Attributes.Name MAVEN_ARTIFACTS = new Attributes.Name("Maven-Artifacts");

  /**
   * The primary maven group id
   */
  private static final String PRIMARY_GROUP_ID = "com.belsatro.jadice.documentplatform";

  /**
   * The primary maven artifact id
   */
  private static final String PRIMARY_ARTIFACT_ID = "jadice-document";

  private static final String PRODUCT_ID = "DOCP";

  public static final String TEXT_DO_NOT_USE_IN_PRODUCTION = "DO NOT USE IN PRODUCTION ENVIRONMENTS!";
  public static final String TEXT_UNSUPPORTED_PREVIEW_VERSION = "This is an unsupported preview release.";

  /** The artifact information about this JAR. Should always be the primary maven artifact */
  private static Artifact primaryArtifact;

  /** A map of composite artifact ID to artifact infos */
  private static final Map<String, Artifact> artifacts;

  // --------------------------------------------------------------------------
  /**
   * An artifact's information as represented in a JAR's META-INF/MANIFEST.MF
   * 
   */
  public static class Artifact {

    /** The artifact id */
    private final String artifactID;
    /** The group id */
    private final String groupID;
    /** The combined version */
    private final String version;
    /** The compoundings of {@link #version} separated by a dot, e.g. 4.2.0 */
    private final int[] versionParts;
    /** <code>true</code> if this artifact is a snapshot */
    private final boolean snapshot;
    /** The build timestamp */
    private final Date buildTimestamp;

    /**
     * Creates a new {@link Artifact}.
     * 
     * @param compositeArtifactID
     *          the composite id of the artifact name
     * @param attributes
     *          the JAR's MANIFEST.MHF's main attributes
     */
    Artifact(String compositeArtifactID, Attributes attributes) {

      // Exactly one colon is accepted, for example "com.belsatro.util:belsatro-util". "a:b:c", "a" and
      // "a:" all fail, because split drops the trailing empty string in "a:", leaving one element.
      final String[] values = compositeArtifactID.split(":");
      if (values.length != 2) {
        throw new IllegalArgumentException(compositeArtifactID + " is not a valid composite artifact ID");
      }

      groupID = values[0];
      artifactID = values[1];

      // Get the build date timestamp
      Date parsedBuildTimestamp = new Date(0);
      // The epoch (new Date(0)) stands in for a missing or unparsable timestamp, so
      // getBuildTimestamp never returns null.
      final String buildTimestampString = attributes.getValue("Build-Timestamp");
      if (null != buildTimestampString && buildTimestampString.length() > 0) {
        try {
          // The pattern is "yyyy-MM-dd HH:mm:ss". On a ParseException the epoch default is kept
          // and only an error is logged.
          parsedBuildTimestamp = BUILD_TIMESTAMP_FORMAT.parse(buildTimestampString);
        } catch (ParseException e) {
          if (LOGGER.isErrorEnabled()) {
            LOGGER.error("Invalid Build-Timestamp in MANIFEST.MF for " + compositeArtifactID + ": "
                + buildTimestampString, e);
          }
        }
      } else {
        if (LOGGER.isErrorEnabled()) {
          LOGGER.error("Missing Build-Timestamp in MANIFEST.MF for " + compositeArtifactID);
        }
      }
      this.buildTimestamp = parsedBuildTimestamp;

      // Version
      final String implementationVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
      if (null != implementationVersion) {
        version = implementationVersion;
        // Is it a snapshot?
        snapshot = version.endsWith("-SNAPSHOT");
        // Pulling out any suffixes
        String[] versionPartsString = version.split("-")[0].split("\\.");
        // Find out the length of the compoundings
        int versionPartsLength = 0;
        // Only the leading run of numeric parts is kept. "4.2.RC1.3" yields {4, 2}, and a part too
        // large for an int ends the run like any other non-number.
        while (versionPartsLength < versionPartsString.length) {
          // Compounding (e.g. 0.1.2)
          try {
            Integer.parseInt(versionPartsString[versionPartsLength]);
            // Ooh, successfully parsed?
            versionPartsLength++;
            // Next round
            continue;
          } catch (NumberFormatException e) {}

          // Suffix or qualifier, [0,i) is the length of the compoundings
          break;
        }

        // Now we create the compoundings
        versionParts = new int[versionPartsLength];
        for (int i = 0; i < versionPartsLength; i++) {
          // Each of these strings already parsed in the loop above, so this second parse cannot
          // throw.
          versionParts[i] = Integer.parseInt(versionPartsString[i]);
        }

      } else {
        if (LOGGER.isErrorEnabled()) {
          LOGGER.error("Missing Implementation-Version in MANIFEST.MF for " + compositeArtifactID);
        }
        version = "unknown";
        // A missing version counts as a snapshot, so isRelease() returns false for it.
        snapshot = true;
        // No version parts
        versionParts = new int[] {};
      }
    }

    /**
     * Creates a new {@link Artifact} from the given groupID, artifactID and implementation attributes.
     * 
     * @param groupID
     *          the groupID
     * @param artifactID
     *          the artifactID
     * @param attributes
     *          the implementation attributes
     */
    Artifact(String groupID, String artifactID, Attributes attributes) {
      // The IDs are joined with ':' and split again by the other constructor. A group or artifact
      // ID that itself contains ':' is therefore rejected.
      this(groupID + ":" + artifactID, attributes);
    }

    /**
     * Creates a new {@link Artifact} with unknown IDs and version, used when the primary artifact cannot be determined.
     */
    Artifact() {
      artifactID = "unknown";
      groupID = "unknown";
      version = "unknown";
      versionParts = new int[] {};
      buildTimestamp = new Date(0);
      snapshot = true;
    }

    /**
     * Returns the artifact ID of this artifact.
     * 
     * @return the artifact ID of this artifact.
     */
    public String getArtifactID() {
      return artifactID;
    }

    /**
     * Returns the group ID of this artifact.
     * 
     * @return the group ID of this artifact.
     */
    public String getGroupID() {
      return groupID;
    }

    /**
     * Returns the composite group and artifact ID, e.g. <code>com.belsatro.jadice:jadice-document</code>.
     * 
     * @return the composite group and artifact ID, e.g. <code>com.belsatro.jadice:jadice-document</code>.
     */
    public String getCompositeID() {
      return groupID + ":" + artifactID;
    }

    /**
     * Returns the complete version
     * 
     * @return the complete version
     */
    public String getVersion() {
      return version;
    }

    /**
     * Returns a single compounding of this artifact's version number
     * 
     * @param i
     *          the compounding index
     * @return the selected compounding or <code>0</code> if the represented version has not that many compoundings
     */
    public int getVersionPart(int i) {
      // Indices past the known parts read as 0, so "4.2" reports a release version of 0. A
      // negative i passes this test and throws ArrayIndexOutOfBoundsException.
      return versionParts.length > i ? versionParts[i] : 0;
    }

    /**
     * Returns <code>true</code> if the version is a snapshot version.
     * 
     * @return Returns <code>true</code> if the version is a snapshot version.
     */
    public boolean isSnapshot() {
      return snapshot;
    }

    /**
     * Returns the build's timestamp.
     * 
     * @return the build's timestamp.
     */
    public Date getBuildTimestamp() {
      return buildTimestamp;
    }

    @Override
    public int hashCode() {
      // Only the group and artifact IDs take part, matching equals. Version and timestamp are
      // ignored.
      return artifactID.hashCode() ^ groupID.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      // The classes must match exactly, so an Artifact never equals an instance of a subclass.
      return obj != null && obj.getClass().equals(this.getClass()) && ((Artifact) obj).artifactID.equals(this.artifactID)
          && ((Artifact) obj).groupID.equals(this.groupID);
    }

    @Override
    public String toString() {
      return getCompositeID() + ", version " + getVersion() + ", built at " + getBuildTimestamp();
    }
  }

  // ----------------------------------------------------------------------------------------------
  // LOADING THE VARIOUS MANIFEST RESOURCES AND COLLECTING THE ARTIFACT INFORMATION
  // ----------------------------------------------------------------------------------------------

  static {

    // This block runs after the static fields declared above it (LOGGER, the resource path, the
    // date format and the attribute names), in textual order. Those fields must stay declared
    // before it, or they would still be null here.
    final Map<String, Artifact> collectedArtifacts = new HashMap<String, Artifact>();
    Artifact foundPrimaryArtifact = null;

    // Load all manifests
    for (URL url : getManifestURLs()) {

      Manifest manifest;
      try (InputStream in = url.openStream()) {
        manifest = new Manifest(in);
      } catch (IOException e) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Problems while determining artifacts. Can not load manifest from: " + url, e);
        }
        // An unreadable manifest is skipped, and the other manifests are still examined.
        continue;
      }

      // Collects the artifacts from the main attributes section
      collectArtifacts(collectedArtifacts, manifest.getMainAttributes());
      // Try to find the primary artifact if it is not found
      if (null == foundPrimaryArtifact) {
        // The first matching manifest wins. Which one that is follows the insertion order of
        // getManifestURLs.
        foundPrimaryArtifact = getPrimaryArtifact(manifest.getMainAttributes());
      }

      // Now we also have to go through all the sections
      for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
        // Per-entry sections are scanned as well, so one manifest can describe several artifacts.
        collectArtifacts(collectedArtifacts, entry.getValue());
        // Try to find the primary artifact if it is not found
        if (null == foundPrimaryArtifact) {
          foundPrimaryArtifact = getPrimaryArtifact(entry.getValue());
        }
      }
    }

    // The map is read-only from here on, and getArtifacts hands out this same view.
    artifacts = Collections.unmodifiableMap(collectedArtifacts);
    if (artifacts.isEmpty()) {
      if (LOGGER.isErrorEnabled()) {
        LOGGER
            .error("Can't determine any maven artifacts. Enable DEBUG Mode for getting more information.");
      }
    }

    if (null == foundPrimaryArtifact) {
      // The "unknown" placeholder keeps every static accessor below from hitting a null
      // primaryArtifact.
      primaryArtifact = new Artifact();
      if (LOGGER.isErrorEnabled()) {
        LOGGER
            .error("Can't determine the primary artifact - no MANIFEST.MF for primary artifact found");
      }
    } else {
      primaryArtifact = foundPrimaryArtifact;
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(primaryArtifact.toString());
      }
    }
  }

  /**
   * If the given {@link Attributes} contain information about the primary artifact then it's {@link Artifact} is
   * returned.
   * 
   * @param attributes
   *          the main attributes from the MANIFEST.MF
   * @return the {@link Artifact} for the primary artifact or <code>null</code>.
   */
  private static Artifact getPrimaryArtifact(final Attributes attributes) {
    if (attributes == null) {
      return null;
    }

    final String artifactID = attributes.getValue(IMPLEMENTATION_ARTIFACT);
    final String groupID = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);

    // The group ID is read from Implementation-Title, not from a separate group attribute.
    if (Objects.equals(PRIMARY_ARTIFACT_ID, artifactID) && Objects.equals(PRIMARY_GROUP_ID, groupID)) {
      return new Artifact(groupID, artifactID, attributes);
    }

    return null;
  }

  /**
   * Collects the {@link Artifact}s from the given {@link Attributes} and stores them in the given map. If the
   * {@link Attributes} contain a <code>Maven-Artifacts</code> entry, then this entry is interpreted as ';'-separated
   * list of composite artifact ids, that are expected to come with the same build information as the current jar.
   * 
   * @param artifacts
   *          the target map
   * @param attributes
   *          the {@link Attributes} from a manifest
   */
  private static void collectArtifacts(final Map<String, Artifact> artifacts, final Attributes attributes) {

    // Ignore null values
    if (attributes == null) {
      return;
    }

    final String artifactIDsString = attributes.getValue(MAVEN_ARTIFACTS);
    if (null != artifactIDsString) {

      // Whitespace around each ';' is removed, so "a:b ; c:d" gives ["a:b", "c:d"]. An element not
      // of the form group:artifact is logged and skipped.
      final String[] compositeArtifactIDs = artifactIDsString.split("\\s*;\\s*");
      for (String artifactID : compositeArtifactIDs) {
        // Every artifact listed here takes its Build-Timestamp and Implementation-Version from
        // this same attribute set.
        final Artifact artifact;
        try {
          artifact = new Artifact(artifactID, attributes);
        } catch (IllegalArgumentException e) {
          if (LOGGER.isErrorEnabled()) {
            LOGGER.error("Invalid entry in Maven-Artifacts in MANIFEST.MF: " + artifactID, e);
          }
          continue;
        }
        // A composite ID seen again in a later manifest or section replaces the earlier entry.
        artifacts.put(artifact.getCompositeID(), artifact);
      }
    }

    final String artifactID = attributes.getValue(IMPLEMENTATION_ARTIFACT);
    final String groupID = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);

    if (null != artifactID && null != groupID) {
      final Artifact artifact = new Artifact(groupID, artifactID, attributes);
      // This entry is put after the Maven-Artifacts entries, so it replaces any of them with the
      // same composite ID.
      artifacts.put(artifact.getCompositeID(), artifact);
    }
  }

  /**
   * Returns a {@link LinkedHashSet} of MANIFEST.MF {@link URL}s collected from different lookup locations:
   * 
   * <pre>
   *  * ClassLoader.getSystemResources(String)
   *  * Thread.currentThread().getContextClassLoader().getResources(String)
   *  * this.class.getClassLoader().getResources(String)
   *  * ClassLoader.getSystemClassLoader().getResources(String)
   * </pre>
   * 
   * @return a {@link LinkedHashSet} of MANIFEST.MF {@link URL}s collected from different lookup locations.
   */
  private static LinkedHashSet<URL> getManifestURLs() {

    // The LinkedHashSet drops a URL found by more than one lookup and keeps discovery order. That
    // order decides which manifest supplies the primary artifact.
    final LinkedHashSet<URL> urls = new LinkedHashSet<URL>();

    // ClassLoader.getSystemResources(MANIFEST_RESOURCE_PATH)
    try {
      Enumeration<URL> resources = ClassLoader.getSystemResources(MANIFEST_RESOURCE_PATH);
      while (resources.hasMoreElements()) {
        urls.add(resources.nextElement());
      }
    } catch (Throwable t) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Manifest lookup as system resource failed.", t);
      }
    }

    // Thread.currentThread().getContextClassLoader().getResources(MANIFEST_RESOURCE_PATH)
    try {
      // getContextClassLoader may return null. The resulting NullPointerException is absorbed by
      // the catch below.
      Enumeration<URL> resources =
          Thread.currentThread().getContextClassLoader().getResources(MANIFEST_RESOURCE_PATH);
      while (resources.hasMoreElements()) {
        urls.add(resources.nextElement());
      }
    } catch (Throwable t) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Manifest lookup via context class loader failed.", t);
      }
    }

    // this.class.getClassLoader().getResources(String)
    try {
      // getClassLoader returns null for a class loaded by the bootstrap loader. That case also
      // ends in the catch below.
      Enumeration<URL> resources = ProductInformation.class.getClassLoader().getResources(MANIFEST_RESOURCE_PATH);
      while (resources.hasMoreElements()) {
        urls.add(resources.nextElement());
      }
    } catch (Throwable t) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Manifest lookup via this class classloader failed.", t);
      }
    }

    // ClassLoader.getSystemClassLoader().getResources(String)
    try {
      Enumeration<URL> resources = ClassLoader.getSystemClassLoader().getResources(MANIFEST_RESOURCE_PATH);
      while (resources.hasMoreElements()) {
        urls.add(resources.nextElement());
      }
    } catch (Throwable t) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Manifest lookup via system class loader failed.", t);
      }
    }

    // We Should have one MANIFEST.MF at least...
    if (urls.isEmpty()) {
      // This warning is logged regardless of level, unlike the debug messages above.
      LOGGER
          .warn("No manifest resources can be located. Can't determine the primary artifact and composite artifacts. For detailed information restart with Log Level: DEBUG.");
    }

    return urls;
  }

  /**
   * Returns the collected {@link Artifact}s as a map with the quality names as keys.
   * 
   * @return the collected {@link Artifact}s as a map with the quality names as keys.
   */
  public static Map<String, Artifact> getArtifacts() {
    // This is the unmodifiable view built in the static initializer, so put or remove on it throws
    // UnsupportedOperationException.
    return artifacts;
  }

  /**
   * Returns the product id.
   * 
   * @return the product id.
   */
  public static String getProductId() {
    return PRODUCT_ID;
  }

  // ----------------------------------------------------------------------------------------------
  // ACCESSORS, HANDLING UP THE ARTIFACT INFOS
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the primary artifact's (jadice-document) id.
   * 
   * @return the primary artifact's (jadice-document) id.
   * 
   * @see #getGroupID()
   */
  public static String getArtifactID() {
    return primaryArtifact.getArtifactID();
  }

  /**
   * Returns the primary artifact's (jadice-document) group id.
   * 
   * @return the primary artifact's (jadice-document) group id.
   * 
   * @see #getArtifactID()
   */
  public static String getGroupID() {
    return primaryArtifact.getGroupID();
  }

  /**
   * Returns the primary artifact's version, e.g. 4.2.0
   * 
   * @return the primary artifact's version, e.g. 4.2.0
   */
  public static String getVersion() {
    return primaryArtifact.getVersion();
  }

  /**
   * Returns the primary artifact's version part at index <code>i</code>, e.g. 4 by <code>getVersionPart(0)</code> or 0
   * by <code>getVersionPart(3)</code>.
   * 
   * @param i
   *          the version part
   * @return the primary artifact's version part at index <code>i</code>, e.g. 4 by <code>getVersionPart(0)</code> or 0
   *         by <code>getVersionPart(3)</code>.
   */
  public static int getVersionPart(int i) {
    return primaryArtifact.getVersionPart(i);
  }

  /**
   * Returns <code>true</code> if the primary artifact's version is a development snapshot (-SNAPSHOT).
   * 
   * @return Returns <code>true</code> if the primary artifact's version is a development snapshot (-SNAPSHOT).
   */
  public static boolean isSnapshot() {
    return primaryArtifact.isSnapshot();
  }

  /**
   * Returns whether this product is a release, i.e. not a snapshot.
   * 
   * @return whether this product is a release
   */
  public static boolean isRelease() {
    return !isSnapshot();
  }

  /**
   * Returns the primary artifact's build timestamp.
   * 
   * @return the primary artifact's build timestamp.
   */
  public static Date getBuildTimestamp() {
    return primaryArtifact.getBuildTimestamp();
  }

  /**
   * Returns the primary artifact's major version, e.g. 4 by 4.2.0
   * 
   * @return the primary artifact's major version, e.g. 4 by 4.2.0
   */
  public static int getMajorVersion() {
    // This is 0 when the version has no numeric parts, as for the "unknown" placeholder.
    return primaryArtifact.getVersionPart(0);
  }

  /**
   * Returns the primary artifact's minor version, e.g. 2 by 4.2.0
   * 
   * @return the primary artifact's minor version, e.g. 2 by 4.2.0
   */
  public static int getMinorVersion() {
    return primaryArtifact.getVersionPart(1);
  }

  /**
   * Returns the primary artifact's release version, e.g. 0 by 4.2.0
   * 
   * @return the primary artifact's release version, e.g. 0 by 4.2.0
   */
  public static int getReleaseVersion() {
    return primaryArtifact.getVersionPart(2);
  }

  /**
   * Returns the primary artifact's patch level, e.g. 0 by 4.2.0 or 1 by 4.2.0.1
   * 
   * @return the primary artifact's patch level, e.g. 0 by 4.2.0 or 1 by 4.2.0.1
   */
  public static int getPatchLevel() {
    return primaryArtifact.getVersionPart(3);
  }

  /**
   * Returns the {@link Artifact} having the given composite id.
   * 
   * @param compositeID
   *          the artifact's composite id
   * @return the {@link Artifact} having the given composite id.
   */
  public static Artifact getArtifact(String compositeID) {
    // Returns null for a composite ID that was not found in any manifest.
    return getArtifacts().get(compositeID);
  }

}
