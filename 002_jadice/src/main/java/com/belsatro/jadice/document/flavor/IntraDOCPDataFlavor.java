package com.belsatro.jadice.document.flavor;

import java.awt.datatransfer.DataFlavor;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * {@link DataFlavor} to transfer information between two DOCPs inside the same
 * virtual machine.
 * 
 */
public class IntraDOCPDataFlavor extends DataFlavor {
  /**
   * String that represents the mime type of the data. 
   */
  public static final String INTRA_DOCP_MIME_TYPE_PREFIX = "application/vnd.com.belsatro.jadice.transfer-bundle"; //$NON-NLS-1$
  /**
   * Version of the mime type.
   */
  public static final String VERSION = "1.1";
  
  /**
   * Joins prefix, version and JVM id in the MIME type, giving prefix~1.1~<uuid>.
   */
  protected static final char SEPARATOR = '~';
  
  /**
   * This is generated once when the class loads, so only flavors created by this loaded class
   * carry the same id.
   */
  protected static final UUID JVM_ID = UUID.randomUUID();
  
  /**
   * Its prefix~version~uuid form is what isFromSameJVM and getVersion rely on.
   */
  private static final String JMV_UNIQUE_MIME_TYPE = 
    INTRA_DOCP_MIME_TYPE_PREFIX + SEPARATOR + VERSION + SEPARATOR + JVM_ID.toString();
  
  private static final IntraDOCPDataFlavor flavor = new IntraDOCPDataFlavor();
  
  private IntraDOCPDataFlavor() {
    super(JMV_UNIQUE_MIME_TYPE + "; class=java.io.InputStream", "DOCP2DOCP transfer package"); //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  /**
   * Returns the DataFlavour that is able to transport the information
   * 
   * @return the DataFlavour that is able to transport the information
   */
  public static IntraDOCPDataFlavor get() {
    return flavor;
  }

  /**
   * Checks if a {@link DataFlavor} is a intra DOCP {@link DataFlavor} like this
   * one.
   * 
   * @param flavor
   *          the flavour to check for
   * @return <code>true</code> if <code>flavour</code> is a intra DOCP
   *         {@link DataFlavor}
   */
  public static boolean isIntraDOCPDataFlavor(final DataFlavor flavor) {
    // A null flavor is simply not an intra DOCP flavor.
    if (flavor == null)
      return false;

    // Check if the flavor is a IntraDOCPDataFlavor 
    if (flavor instanceof IntraDOCPDataFlavor) 
      return true; 
    else 
      return flavor.getMimeType() != null && 
        flavor.getMimeType().startsWith(IntraDOCPDataFlavor.INTRA_DOCP_MIME_TYPE_PREFIX);
  }
  
  public static boolean isFromSameJVM(final DataFlavor flavor) {
    // This matches the full prefix~version~uuid string, so a different version or JVM id fails.
    return (flavor != null) &&
           (flavor.getMimeType() != null) && 
           (flavor.getMimeType().startsWith(JMV_UNIQUE_MIME_TYPE));  
  }

  /**
   * Returns the version string of the given {@link DataFlavor}, if its a intra
   * DOCP flavor.
   * 
   * @param flavor
   *          the flavor to check
   * @return the version string of a valid intra DOCP flavor and
   *         <code>null</code> otherwise
   */
  public static String getVersion(final DataFlavor flavor) {
    if (!isIntraDOCPDataFlavor(flavor))
      return null;

    // Tokens are the prefix, the version and then the JVM id with any parameters, e.g. "1.1" is
    // the second token.
    final StringTokenizer token = new StringTokenizer(flavor.getMimeType(), Character.toString(SEPARATOR));
    if (!token.hasMoreTokens())
      return null;

    String mime = token.nextToken();
    if (mime != null && mime.startsWith(INTRA_DOCP_MIME_TYPE_PREFIX)) {
      // A type holding only the prefix, with no separator, is treated as version 1.0.
      if (!token.hasMoreTokens())
        return "1.0";

      return token.nextToken();
    }

    return null;
  }
}
