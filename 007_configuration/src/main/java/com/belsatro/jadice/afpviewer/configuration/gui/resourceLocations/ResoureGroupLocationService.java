/*
 * Offers resource group locations to the resource-location configuration GUI. It supplies a
 * localized type name, creates empty ResourceGroupLocation objects and their
 * ResourceGroupLocationPanel, and says whether it handles a given location or type name. The
 * bundle text returned by getTypeName is also the key that canCreateResourceLocation matches
 * against.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceGroupLocation;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;

import org.openide.util.NbBundle;

public class ResoureGroupLocationService implements ResourceLocationService<ResourceGroupLocation> {

	@Override
	public String getTypeName() {
		return NbBundle.getMessage(ResoureGroupLocationService.class, "ResourceLocationService.GroupLocation"); //$NON-NLS-1$
	}

	@Override
	public ResourceLocationDetailsPanel createConfigurationPanel(ResourceLocationsPanelController controller) {
		return new ResourceGroupLocationPanel(controller);
	}

	@Override
	public ResourceGroupLocation createResourceLocation() {
		return new ResourceGroupLocation();
	}

	@Override
	public boolean canCreateConfigPanel(ResourceLocation location) {
		// isAssignableFrom also accepts subclasses of ResourceGroupLocation, and a null location
		// yields false instead of an exception.
		return location != null && ResourceGroupLocation.class.isAssignableFrom(location.getClass());
	}

	@Override
	public boolean canCreateResourceLocation(String typeName) {
		// equals is called on the bundle text, so a null typeName simply returns false.
		return getTypeName().equals(typeName);
	}

}
