package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceFileLocation;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;

import org.openide.util.NbBundle;

/**
 * Service for ResourceFileLocation, found by the code that iterates ResourceLocationService
 * implementations through Lookup.
 */
public class ResoureFileLocationService implements
    ResourceLocationService<ResourceFileLocation> {

	@Override
	public String getTypeName() {

		return NbBundle.getMessage(ResoureFileLocationService.class,
		    "ResourceLocationService.FileLocation");
	}

	@Override
	public ResourceLocationDetailsPanel createConfigurationPanel(
	    final ResourceLocationsPanelController controller) {

		return new ResourceFileLocationPanel(controller);
	}

	@Override
	public ResourceFileLocation createResourceLocation() {
		return new ResourceFileLocation();
	}

	@Override
	public boolean canCreateConfigPanel(final ResourceLocation resourceLocation) {

		// Subclasses of ResourceFileLocation are accepted too. null gives false.
		return resourceLocation != null
		    && ResourceFileLocation.class.isAssignableFrom(resourceLocation
		        .getClass());
	}

	/**
	 * Check if a specific {@link ResourceLocation Resource Location} can be
	 * created from the type of the {@link ResourceLocation}.
	 * 
	 * @param resourceLocationType
	 *            A string that represents a {@link ResourceLocation Resource
	 *            Location} type.
	 * @return <code>true</code> if the given {@link ResourceLocation Resource
	 *         Location} type can be handled by this
	 *         {@link ResourceLocationService}, <code>false</code> otherwise.
	 */
	@Override
	public boolean canCreateResourceLocation(final String resourceLocationType) {

		// Matching is on the localized display name from the bundle. The type string passed in
		// must equal getTypeName exactly, as the add dialog's type choice is expected to supply
		// it.
		return getTypeName().equals(resourceLocationType);
	}
}
