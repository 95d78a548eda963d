/*
 * Looks up the localized display name and search keywords for the resource locations options page
 * in this package's resource bundle.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import org.openide.util.NbBundle;

class Bundle {

  static String AdvancedOption_DisplayName_ResourceLocations() {
    return NbBundle.getMessage(Bundle.class, "AdvancedOption_DisplayName_ResourceLocations");
  }

  static String AdvancedOption_Keywords_ResourceLocations() {
    return NbBundle.getMessage(Bundle.class, "AdvancedOption_Keywords_ResourceLocations");
  }

  private void Bundle() {
  }
}
