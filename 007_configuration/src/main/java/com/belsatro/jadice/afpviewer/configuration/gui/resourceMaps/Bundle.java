/*
 * Static accessors that read the resource-maps options display name and search keywords from this
 * package's NbBundle messages.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceMaps;

import org.openide.util.NbBundle;

class Bundle {
	static String AdvancedOption_DisplayName_ResourceMaps() {
		return NbBundle.getMessage(Bundle.class, "AdvancedOption_DisplayName_ResourceMaps");
	}

	static String AdvancedOption_Keywords_ResourceMaps() {
		return NbBundle.getMessage(Bundle.class, "AdvancedOption_Keywords_ResourceMaps");
	}

	private void Bundle() {
	}
}
