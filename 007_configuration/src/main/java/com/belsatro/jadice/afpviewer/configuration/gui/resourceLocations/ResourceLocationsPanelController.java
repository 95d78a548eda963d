/*
 * Options controller for resource locations that creates the ResourceLocationsPanel with itself as
 * controller and names the help context for that page.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;

import org.openide.util.HelpCtx;

public final class ResourceLocationsPanelController extends
    AfpResourceOptionsPanelController {

	@Override
	protected ResourceLocationsPanel createPanel() {
		return new ResourceLocationsPanel(this);
	}

	@Override
	public HelpCtx getHelpCtx() {
		return new HelpCtx(
		    "com.belsatro.jadice.afpviewer.configuration.resourceLocation");
	}
}
