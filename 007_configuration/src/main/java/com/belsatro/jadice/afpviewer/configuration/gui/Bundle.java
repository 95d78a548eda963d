/*
 * Localized options-category name and keywords, each read by NbBundle from this package's bundle
 * under the key equal to its method name.
 */
package com.belsatro.jadice.afpviewer.configuration.gui;

import org.openide.util.NbBundle;

class Bundle {
	
	static String OptionsCategory_Keywords_ResourceConfiguration() {
		return NbBundle.getMessage(Bundle.class, "OptionsCategory_Keywords_ResourceConfiguration");
	}
	
	static String OptionsCategory_Name_ResourceConfiguration() {
		return NbBundle.getMessage(Bundle.class, "OptionsCategory_Name_ResourceConfiguration");
	}
	
	private Bundle() {}
}
