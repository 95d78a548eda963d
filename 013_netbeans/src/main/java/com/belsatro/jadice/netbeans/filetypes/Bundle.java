/*
 * Returns the localized CTL_Open text of this package through NbBundle.
 */
package com.belsatro.jadice.netbeans.filetypes;

import org.openide.util.NbBundle;

class Bundle {

  static String CTL_Open() {
    return NbBundle.getMessage(Bundle.class, "CTL_Open");
  }

  private void Bundle() {
  }
}
