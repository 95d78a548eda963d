/*
 * Localized display name and search keywords for the profiles advanced option, each read by
 * NbBundle under the key equal to its method name.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.profiles;

import org.openide.util.NbBundle;

class Bundle {
	
	static String AdvancedOption_DisplayName_Profiles() {
		return NbBundle.getMessage(Bundle.class, "AdvancedOption_DisplayName_Profiles");
	}
	
	static String AdvancedOption_Keywords_Profiles() {
		return NbBundle.getMessage(Bundle.class, "AdvancedOption_Keywords_Profiles");
	}
	
	private Bundle() {}
}
