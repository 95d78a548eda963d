package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;

/**
 * Service interface to obtain specific implementations for the
 * Panels/Model configuring/using the {@link ResourceLocation}
 * 
 */
public interface ResourceLocationService<T extends ResourceLocation> {

	/**
	 * Provide a human friendly description what kind of
	 * {@link ResourceLocation} this {@link ResourceLocationService} can create.
	 * 
	 * @return the name of the Resource Location Type
	 */
	String getTypeName();

	/**
	 * Create the {@link JComponent} to configure the paramters of the
	 * specialized {@link ResourceLocation}.
	 * 
	 * @param controller
	 *            the controller for the resource location param panel
	 * @return the configuration panel
	 */
	ResourceLocationDetailsPanel createConfigurationPanel(
	    final ResourceLocationsPanelController controller);

	/**
	 * Create a new {@link ResourceLocation} object
	 * 
	 * @return the Resource Location type object
	 */
	T createResourceLocation();

	/**
	 * Check if a configuration panel can be provided to configure the given
	 * location
	 * 
	 * @param resourceLocation
	 *            the data model to configure
	 * @return <code>true</code> if this {@link ResourceLocationService} can
	 *         provide a
	 *         {@link #createConfigurationPanel(ResourceLocationsPanelController)
	 *         configuration panel} for the given data model or
	 *         <code>false</code> otherwise
	 */
	boolean canCreateConfigPanel(ResourceLocation resourceLocation);

	/**
	 * Check if this {@link ResourceLocationService} can create the
	 * {@link ResourceLocation} for the given type name.
	 * 
	 * @param resourceLocationType
	 *            the name of the resource location type to create.
	 * @return <code>true</code> if the {@link ResourceLocation} can be created
	 *         using the {@link #createResourceLocation()} mehtod and
	 *         <code>false</code> otherwise.
	 */
	boolean canCreateResourceLocation(String resourceLocationType);
}
