/*
 * Details panel that edits nothing: both update hooks are empty, the type label is the constant
 * UNKNOWN, and its model is an EmptyModel over the master model.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;

public class UnknwonResourceLocationTypePanel extends ResourceLocationDetailsPanel {

	private static final String UNKNOWN = "UNKNOWN";

	public UnknwonResourceLocationTypePanel(AfpResourceOptionsPanelController controller) {
		super(controller);
	}

	@Override
	protected void update() throws ResourceConfigException {
	}

	@Override
	protected void updateDetailsPanelModel() {

	}

	@Override
	public String getTypeLabel() {
		return UNKNOWN;
	}

	@Override
	ResourceLocationDetailsModel createSpecificModel() {
		// The cast requires the base panel's model to be a ResourceLocationsModel; any other type
		// throws ClassCastException here.
		return new EmptyModel((ResourceLocationsModel) getModel());
	}

	/**
	 * Exists only to give the generic ResourceLocationDetailsModel a concrete subclass for plain
	 * ResourceLocation; it declares no fields or overrides of its own.
	 */
	private class EmptyModel extends ResourceLocationDetailsModel<ResourceLocation> {

		public EmptyModel(ResourceLocationsModel masterModel) {
			super(masterModel);
		}

	}

}
