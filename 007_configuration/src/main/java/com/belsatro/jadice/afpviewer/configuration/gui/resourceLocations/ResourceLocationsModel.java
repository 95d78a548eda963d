package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceConfigProvider;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelModel;
import com.belsatro.jadice.afpviewer.configuration.gui.ResourceLocationsTableModel;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;
import com.belsatro.jadice.netbeans.utilities.AbstractObjectTableModel;

import java.util.Collection;

import org.openide.util.Lookup;

/**
 * The table model for the {@link ResourceLocation Resource Locations}
 * configurations.
 * 
 * 
 */
public class ResourceLocationsModel extends
    AfpResourceOptionsPanelModel<ResourceLocation> {

	/**
	 * Type-specific model for the current detail. It stays null until ResourceLocationsPanel
	 * installs one.
	 */
	private ResourceLocationDetailsModel<?> detailsModel;

	/**
	 * Create a new {@link ResourceLocationsModel}
	 * 
	 * @param resourceProvider
	 *            The {@link AfpResourceConfigProvider} to use to load the model
	 */
	public ResourceLocationsModel(
	    final AfpResourceConfigProvider resourceProvider) {

		super(resourceProvider);
	}

	/**
	 * Get the detailed model for the given {@link ResourceLocation}
	 * 
	 * @return a resource location type dependent model for the details of the
	 *         data
	 */
	public ResourceLocationDetailsModel<?> getDetailsModel() {
		return detailsModel;
	}

	/**
	 * Set the resourcelocation type dependent model for the details of the data
	 * 
	 * @param detailsModel
	 *            a resource location type dependent model
	 */
	public void setDetailsModel(
	    final ResourceLocationDetailsModel<?> detailsModel) {

		this.detailsModel = detailsModel;
	}

	@Override
	protected void updateDetail() {

		// Passes the master's detail change on, so the details model can drop cached state.
		if (detailsModel != null)
			detailsModel.updateDetail();
	}

	@Override
	protected void removeMasterObject(
	    final ResourceLocation resourceLocationToDelete)
	    throws ResourceConfigException {

		getResourceConfiguration().removeResourceLocation(resourceLocationToDelete);
	}

	@Override
	protected Collection<ResourceLocation> getMasterObjects()
	    throws ResourceConfigException {

		return getResourceConfiguration().getResourceLocations().values();
	}

	@Override
	protected boolean validateDetail() throws ResourceConfigException {

		// Without a details model there are no messages and validation passes.
		setValidationMessages(getDetailsModel() != null ? getDetailsModel()
		    .validateDetail() : null);

		return getValidationMessages() == null;
	}

	@Override
	protected int addMaster(final String... data) throws ResourceConfigException {

		// data is {name, type name}, in the order built by
		// ResourceLocationsPanel.getParametersFromDialog.
		if (data.length != 2)
			throw new IllegalArgumentException(
			    "Expected Name and Resource Type but received: " + data);

		ResourceLocation resourceLocationToAdd = null;
		// The first service whose canCreateResourceLocation matches data[1] creates the location.
		// data[1] is expected to be the type name of a registered service.
		for (final ResourceLocationService<?> service : Lookup
		    .getDefault().lookupAll(ResourceLocationService.class)) {

			if (service.canCreateResourceLocation(data[1])) {

				resourceLocationToAdd = service.createResourceLocation();
				break;
			}
		}

		resourceLocationToAdd.setLabel(data[0]);

		getResourceConfiguration().addResourceLocation(resourceLocationToAdd);

		// The table is rebuilt first, so the new location has a row before the search below.
		updateMaster();

		// Returns the row index of the new location, searching from the last row. The result is 0
		// if it is not found.
		for (int i = getMasterTableModel().getRowCount() - 1; i >= 0; i--) {

			if (getMasterTableModel().getRowObject(i)
			    .equals(resourceLocationToAdd))

				return i;
		}

		return 0;
	}

	@Override
	protected String validateNewMasterParameters(final String... data) {

		if (data.length != 2)
			throw new IllegalArgumentException(
			    "Expected Name and Resource Type but received: " + data);

		String message = null;

		try {

			// true makes any existing location with the same label a conflict. An access failure
			// becomes the validation message.
			message = validateLocationName(data[0], true);

		} catch (final ResourceConfigException ex) {
			message = ex.getMessage();
		}

		return message;
	}

	/**
	 * Validate the given resource location name
	 * 
	 * @param name
	 *            the resource location name to validate
	 * @param newName
	 *            must be <code>true</code> to validate the name against other
	 *            resource location names. In this case the name must not be the
	 *            same as another resource location name. If <code>false</code>
	 *            is given, a name that is the same as another resource location
	 *            is only invalid if it's not the old name of this resource
	 *            location.
	 * @return an error message describing the validation problems
	 */
	protected String validateLocationName(final String name,
	    final boolean newName) throws ResourceConfigException {

		String message = null;

		// Names that are null, empty or only whitespace are rejected. Trimming applies to this
		// check only; the duplicate test compares exactly, so " A" and "A" do not clash.
		if (name == null || name.trim().isEmpty())
			message = "Der Name der Resource Location muss mindestens ein Zeichen enthalten.";
		else
			for (final ResourceLocation resourceLocation : getMasterObjects())

				// Name darf nicht auf andere Resource Location zeigen
				if (resourceLocation.getLabel().equals(name)
				    && (newName || !resourceLocation
				        .equals(getModelDetail()))) {

					message = "Es existiert bereits eine Resource Location mit dem Namen "
					    + name + ".";
					break;
				}

		return message;
	}

	@Override
	protected AbstractObjectTableModel<ResourceLocation> createMasterTableModel()
	    throws ResourceConfigException {
		ResourceLocationsTableModel model = null;
		model = new ResourceLocationsTableModel(getMasterObjects());
		return model;
	}
}
