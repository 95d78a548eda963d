/*
 * Supplies localized window titles, tooltips and action labels for the two AFP tree windows. Each
 * accessor passes its own name as the key to NbBundle.getMessage, which resolves it in the
 * resource bundle of this class's package.
 */
package com.belsatro.jadice.netbeansmodules.afptrees;

import org.openide.util.NbBundle;

/**
 * <p>
 * Helper class to load localized Strings from a Bundle
 * </p>
 */
class Bundle {
  /**
   * Each key must exist in that bundle, because NbBundle.getMessage throws
   * MissingResourceException for an unknown key rather than returning null.
   */
  static String CTL_LogicalTreeAction() {
    return NbBundle.getMessage(Bundle.class, "CTL_LogicalTreeAction");
  }

  static String CTL_LogicalTreeTopComponent() {
    return NbBundle.getMessage(Bundle.class, "CTL_LogicalTreeTopComponent");
  }

  static String CTL_PageTreeAction() {
    return NbBundle.getMessage(Bundle.class, "CTL_PageTreeAction");
  }

  static String CTL_PageTreeTopComponent() {
    return NbBundle.getMessage(Bundle.class, "CTL_PageTreeTopComponent");
  }

  static String HINT_LogicalTreeTopComponent() {
    return NbBundle.getMessage(Bundle.class, "HINT_LogicalTreeTopComponent");
  }

  static String HINT_PageTreeTopComponent() {
    return NbBundle.getMessage(Bundle.class, "HINT_PageTreeTopComponent");
  }

  private void Bundle() {
  }
}
