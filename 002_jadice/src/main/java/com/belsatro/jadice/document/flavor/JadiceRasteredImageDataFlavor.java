/*
 * Provides one shared flavor whose MIME type is the standard image type plus a docpcreator
 * parameter naming this class, so flavors that are not instances of this class can still be
 * recognized by that parameter.
 */
package com.belsatro.jadice.document.flavor;

import java.awt.datatransfer.DataFlavor;

public class JadiceRasteredImageDataFlavor extends DataFlavor {

  private static final JadiceRasteredImageDataFlavor flavor = new JadiceRasteredImageDataFlavor();

  /**
   * A compile-time constant, so it is already set when the singleton above is built.
   */
  private final static String DOCP_PARAMETER_KEY = "docpcreator";
  
  public static JadiceRasteredImageDataFlavor get() {
    return flavor;
  }

  private JadiceRasteredImageDataFlavor() {
    super(DataFlavor.imageFlavor.getMimeType() + " ;" + DOCP_PARAMETER_KEY + "=" + JadiceRasteredImageDataFlavor.class.getName(), DataFlavor.imageFlavor.getHumanPresentableName());
  }

  public static boolean isJadiceRasteredImageDataFlavor(final DataFlavor flavor) {
    
    if ( flavor instanceof JadiceRasteredImageDataFlavor )
      return true;
    
    final String parameter = flavor.getParameter( DOCP_PARAMETER_KEY );
    return parameter != null && parameter.equals( JadiceRasteredImageDataFlavor.class.getName() );
    
  }
}
