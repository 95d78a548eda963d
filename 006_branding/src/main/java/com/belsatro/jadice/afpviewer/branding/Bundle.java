/*
 * Looks up localized strings by key through NbBundle, which resolves each key against the resource
 * bundle in this class's package; WelcomeTopComponent takes its window name and tooltip from here.
 */
package com.belsatro.jadice.afpviewer.branding;

import org.openide.util.NbBundle;

/**
 * Access to the localized messages of this package.
 */
class Bundle {

	static String CTL_WelcomeAction() {
		return NbBundle.getMessage(Bundle.class, "CTL_WelcomeAction");
	}

	static String CTL_WelcomeTopComponent() {
		return NbBundle.getMessage(Bundle.class, "CTL_WelcomeTopComponent");
	}

	static String HINT_WelcomeTopComponent() {
		return NbBundle.getMessage(Bundle.class, "HINT_WelcomeTopComponent");
	}

	private void Bundle() {
	}

}
