/*
 * Looks up the localized search keywords and display name for the license files options category
 * from this package's resource bundle through NbBundle.
 */
package com.belsatro.jadice.netbeans.license.installer.licensefileinstaller;

import org.openide.util.NbBundle;

class Bundle {

    static String OptionsCategory_Keywords_LicenseFiles() {
        return NbBundle.getMessage(Bundle.class, "OptionsCategory_Keywords_LicenseFiles");
    }

    static String OptionsCategory_Name_LicenseFiles() {
        return NbBundle.getMessage(Bundle.class, "OptionsCategory_Name_LicenseFiles");
    }

    private void Bundle() {
    }

}
