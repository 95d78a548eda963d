package com.belsatro.jadice.document.util;

import com.belsatro.jadice.document.Document;

import java.util.ResourceBundle;

/**
 * <p>I18N utility</p>
 * 
 * @see ExtResourceBundle
 */
public class I18N {

  private static final String RESOURCE_I18N_NAME = "resources/i18n";
  /**
   * Resolves to com/belsatro/jadice/document/resources/i18n. A missing bundle fails class
   * initialization.
   */
  private static final ResourceBundle GLOBAL_I18N = ResourceBundle.getBundle(Document.class.getPackage().getName().replace('.', '/') + "/" + RESOURCE_I18N_NAME);

  /**
   * Returns a ResourceBundle for a message key bundle
   * 
   * @param clazz the class whose package holds the bundle
   * 
   * @return the resource bundle
   */
  public static ExtResourceBundle getBundle(Class<?> clazz) {
    // A class in com.belsatro.jadice.document.util maps to
    // com/belsatro/jadice/document/util/resources/i18n, with the global bundle as fallback.
    final String arg = clazz.getPackage().getName().replace('.', '/') + "/" + RESOURCE_I18N_NAME;
    return new ExtResourceBundle(arg, GLOBAL_I18N);
  }
  
  /**
   * Returns a ResourceBundle for a message key bundle
   * 
   * @param bundleName the name of the bundle
   * 
   * @return the resource bundle
   */
  public static ExtResourceBundle getBundle(final String bundleName) {
    return new ExtResourceBundle(bundleName, GLOBAL_I18N);
  }

}
