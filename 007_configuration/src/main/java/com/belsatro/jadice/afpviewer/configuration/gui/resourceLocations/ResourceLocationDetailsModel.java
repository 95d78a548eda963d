package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;

/**
 * This class represents the model for the details of a {@link ResourceLocation}
 * 
 */
public abstract class ResourceLocationDetailsModel<T extends ResourceLocation> {

	/**
	 * The master model owns the selected location. This model keeps no copy of it.
	 */
	private final ResourceLocationsModel masterModel;

	/**
	 * Create a {@link ResourceLocationDetailsModel}
	 * 
	 * @param masterModel
	 */
	public ResourceLocationDetailsModel(final ResourceLocationsModel masterModel) {
		super();
		this.masterModel = masterModel;
	}

	/**
	 * Return the {@link ResourceLocation} model of this
	 * {@link ResourceLocationDetailsModel}.
	 * 
	 * @return the resource location model data
	 */
	public T getResourceLocation() {
		// Unchecked cast. The master's current detail must be a T; a mismatch only shows where the
		// result is used as a T.
		return (T) masterModel.getModelDetail();
	}

	/**
	 * Validate the current data model of this
	 * {@link ResourceLocationDetailsModel} and return an error message if
	 * needed.
	 * 
	 * @return an error message describing the problems with the data model or
	 *         <code>null</code> if there are no problems
	 * @throws ResourceConfigException
	 *             in case the model cannot be accessed
	 */
	protected String validateDetail() throws ResourceConfigException {

		// Only the label is checked here. Passing false means the location's own current label is
		// not counted as a duplicate. Subclasses add their own checks on top.
		return getResourceLocation() != null ? masterModel
		    .validateLocationName(getResourceLocation().getLabel(), false) : null;
	}

	protected ResourceLocationsModel getMasterModel() {
		return masterModel;
	}

	/**
	 * Hook to execute any kind of updates this model needs to perform.
	 */
	void updateDetail() {
		// intentionally left blank
	}
}
