package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceDetailsPanel;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;

import org.openide.util.Lookup;

/**
 * This abstract class represents a panel that is able to manipulate
 * {@link ResourceLocation} data.
 * 
 * 
 * 
 */
public abstract class ResourceLocationDetailsPanel<T extends ResourceLocationDetailsModel>
    extends AfpResourceDetailsPanel<ResourceLocationsModel> {

	/**
	 * Cached after the first match and never reset, so the panel keeps the type name of the first
	 * location it matched.
	 */
	private String typeLabel;

	/**
	 * Create a {@link ResourceLocationDetailsPanel}
	 * 
	 * @param controller
	 *            {@link AfpResourceOptionsPanelController}
	 */
	public ResourceLocationDetailsPanel(
	    final AfpResourceOptionsPanelController controller) {

		super(controller);
	}

	/**
	 * Get the specific Model for the {@link ResourceLocation}
	 * 
	 * @return the details model for the Panel
	 */
	public T getSpecificModel() {
		// Unchecked cast. The details model installed on the master model must be of this panel's
		// T. ResourceLocationsPanel installs the one built by this panel's createSpecificModel.
		return (T) getModel().getDetailsModel();
	}

	/**
	 * Return the label that describes the kind of Resource Locations
	 * manipulated by this Panel.
	 * 
	 * @return a {@link String} describing the panel.
	 */
	public String getTypeLabel() {

		if (typeLabel == null) {

			// The first service that accepts the location wins. If none does, null is returned and
			// the lookup runs again on the next call.
			for (final ResourceLocationService<?> service : Lookup
			    .getDefault().lookupAll(ResourceLocationService.class)) {

				if (service.canCreateConfigPanel(getSpecificModel()
				    .getResourceLocation())) {

					typeLabel = service.getTypeName();
					break;
				}
			}
		}

		return typeLabel;
	}

	/**
	 * Create the Details model for the {@link ResourceLocation} data.
	 * 
	 * @return a {@link ResourceLocationDetailsModel} instance
	 */
	abstract T createSpecificModel();

	/**
	 * Handle changing data by reacting on user input
	 */
	protected void handleChange() {

		// Field values are pushed into the model before validation, and only then are listeners
		// and the controller notified. A ResourceConfigException skips the remaining steps.
		try {

			updateDetailsPanelModel();
			validateDetailsPanelModel();
			firePropertyChange(null, null, null);
			getController().changed();

		} catch (final ResourceConfigException ex) {

			accessError(ex);
		}
	}
}
