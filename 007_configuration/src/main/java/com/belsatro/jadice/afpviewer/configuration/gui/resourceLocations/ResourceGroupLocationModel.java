/*
 * Details model for a resource group location. It checks the label, the resource name and the
 * containing location of the master model's current detail. It also builds, on demand, a combo box
 * model of the locations that may hold the group. The panel fills its combo box from
 * getLocationsModel, and updateDetail drops that cached model so the next read rebuilds it for the
 * newly selected detail.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.afpviewer.configuration.gui.ComboboxItem;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceGroupLocation;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/**
 * A details model for {@link ResourceGroupLocation Resource Group Locations}.
 * 
 * 
 */
public class ResourceGroupLocationModel extends
    ResourceLocationDetailsModel<ResourceGroupLocation> {

	/**
	 * Cached combo box model. It is null until getLocationsModel first runs and is reset to null
	 * by updateDetail.
	 */
	ComboBoxModel<ComboboxItem<ResourceLocation>> locations;

	/**
	 * Create a {@link ResourceGroupLocationModel}
	 * 
	 * @param masterModel
	 *            the master data model.
	 */
	public ResourceGroupLocationModel(final ResourceLocationsModel masterModel) {
		super(masterModel);
	}

	/**
	 * Returns null when no detail is selected or nothing is wrong, which ResourceLocationsModel
	 * treats as valid. Otherwise it joins the inherited label message, a missing or empty resource
	 * name, and a missing group location, each followed by a newline. For example, a valid label
	 * with an empty resource name and no group location yields two lines.
	 */
	@Override
	protected String validateDetail() throws ResourceConfigException {

		String message = null;

		if (getResourceLocation() != null) {

			final List<String> messages = new ArrayList<String>();
			final String superMessage = super.validateDetail();
			if (superMessage != null)
				messages.add(superMessage);

			if (getResourceLocation().getResourceName() == null
			    || getResourceLocation().getResourceName().isEmpty())
				messages.add("Es wurde kein Resource Name angegeben!");

			if (getResourceLocation().getGroupLocation() == null)
				messages
				    .add("Bitte w\u00e4hlen Sie eine Resource Location aus, in der sich die Resource Group befindet.");

			if (!messages.isEmpty()) {

				final StringBuilder messageBuilder = new StringBuilder();
				for (final String singleMessage : messages) {

					messageBuilder.append(singleMessage);
					messageBuilder.append("\n");
				}

				message = messageBuilder.toString();
			}
		}

		return message;
	}

	/**
	 * This method returns a {@link ComboBoxModel Combobox Model} with all
	 * {@link ResourceLocation}s that can hold the resource group of this
	 * location.
	 */
	ComboBoxModel<ComboboxItem<ResourceLocation>> getLocationsModel()
	    throws ResourceConfigException {

		// The first entry is a placeholder whose value is null. It is followed by each location
		// that is neither a group location nor this detail, in the order the configuration's
		// location map yields its values.
		if (locations == null) {

			final Vector<ComboboxItem<ResourceLocation>> locationsVector = new Vector<ComboboxItem<ResourceLocation>>();
			locationsVector.add(new ComboboxItem<ResourceLocation>("Bitte w\u00e4hlen", null));
			ComboboxItem<ResourceLocation> selectedItem = null;

			for (final ResourceLocation resourceLocation : getMasterModel()
			    .getResourceConfiguration().getResourceLocations().values()) {

				// Excluding group locations and the detail itself means a group can only be placed
				// inside a non-group location other than itself.
				if (!(resourceLocation instanceof ResourceGroupLocation)
				    && !resourceLocation.equals(getResourceLocation())) {

					final String label = resourceLocation.getLabel();
					final ComboboxItem<ResourceLocation> typeItem = new ComboboxItem<ResourceLocation>(label,
				    resourceLocation);
					locationsVector.add(typeItem);
					// If no item matches the stored group location, selectedItem stays null and
					// nothing is selected, not even the placeholder.
					if (getResourceLocation() != null
					    && resourceLocation.equals(getResourceLocation().getGroupLocation()))
						selectedItem = typeItem;
				}
			}
			locations = new DefaultComboBoxModel<ComboboxItem<ResourceLocation>>(locationsVector);
			locations.setSelectedItem(selectedItem);
		}

		return locations;
	}

	/**
	 * Runs the inherited hook, then discards the cached locations so the combo box model is
	 * rebuilt for the next detail.
	 */
	@Override
	void updateDetail() {

		super.updateDetail();
		locations = null;
	}
}
