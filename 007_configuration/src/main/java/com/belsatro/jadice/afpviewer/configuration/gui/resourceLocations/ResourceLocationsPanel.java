/*
 * Master-detail options panel for resource locations. It creates the ResourceLocationsModel and
 * turns the add dialog's label and type into the two parameters the model expects. It swaps the
 * details panel to fit the selected location's type, found through the ResourceLocationService
 * instances in the default Lookup. When nothing is selected it falls back to
 * UnknwonResourceLocationTypePanel.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceLocations;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanel;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;

import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * The main configuration panel for configuring the resource locations.
 * 
 * 
 */
final class ResourceLocationsPanel extends
    AfpResourceOptionsPanel<ResourceLocationsModel> {

	/**
	 * Created lazily by getDetailsPanel and replaced by updateDetailFields when the selected
	 * location needs another panel type.
	 */
	private ResourceLocationDetailsPanel detailsPanel;
	/**
	 * Set by getAddDialogDescriptor and read by getParametersFromDialog, so the descriptor must be
	 * built first.
	 */
	private AddResourceLocation addDialog;

	private static final String MASTER_LABEL = "ResourceLocationsPanel.MasterLabel.text";

	/**
	 * Create a {@link ResourceLocationsPanel}
	 * 
	 * @param controller
	 *            {@link AfpResourceOptionsPanelController}
	 */
	ResourceLocationsPanel(final AfpResourceOptionsPanelController controller) {
		super(controller);
	}

	/**
	 * When a matching service has the same type name as the current panel, the loop continues
	 * instead of stopping. The current panel therefore survives unless a later service also
	 * accepts the detail under a different type name.
	 */
	@Override
	protected void updateDetailFields() throws ResourceConfigException {

		getDetailsPanel().setModel(getModel());

		if (getModel().getModelDetail() != null) {

			for (final ResourceLocationService<?> service : Lookup
			    .getDefault().lookupAll(ResourceLocationService.class)) {

				if (service.canCreateConfigPanel(getModel().getModelDetail())) {

					/*
					 * Update the details panel only if a different type of
					 * ResourceLocation should be used.
					 */
					if (getDetailsPanel().getTypeLabel() != null
					    && service.getTypeName().equals(
					        getDetailsPanel().getTypeLabel())) {

						continue;
					}
					// The new panel gets the model before its specific model is created and
					// registered, because createSpecificModel reads getModel.
					detailsPanel = service
					    .createConfigurationPanel((ResourceLocationsPanelController) getController());
					getDetailsPanel().setModel(getModel());
					getModel().setDetailsModel(detailsPanel.createSpecificModel());
					reInitializeView();
					break;
				}
			}
		} else if (!(detailsPanel instanceof UnknwonResourceLocationTypePanel)) {
			// Replaced only when the current panel is not already the fallback, which avoids
			// rebuilding the view on every update without a selection.
			detailsPanel = new UnknwonResourceLocationTypePanel(getController());
			reInitializeView();
		}

		// The inherited update runs last, after any panel swap.
		super.updateDetailFields();
	}

	@Override
	protected ResourceLocationDetailsPanel getDetailsPanel() {

		if (detailsPanel == null)
			detailsPanel = new UnknwonResourceLocationTypePanel(getController());

		return detailsPanel;
	}

	@Override
	protected ResourceLocationsModel createModel() {
		return new ResourceLocationsModel(getController().getResourceProvider());
	}

	@Override
	protected String getMasterLabel() {

		return NbBundle.getMessage(ResourceLocationsPanel.class, MASTER_LABEL);
	}

	@Override
	protected NotifyDescriptor getAddDialogDescriptor() {

		addDialog = new AddResourceLocation();
		return new DialogDescriptor(addDialog,
		    NbBundle.getMessage(ResourceLocationsPanel.class,
		        "ResourceLocationsPanel.NewResourceLocation"));
	}

	@Override
	protected String[] getParametersFromDialog(final NotifyDescriptor descriptor) {

		// Index 0 is the label and index 1 is the type name, which is the order addMaster and
		// validateNewMasterParameters read.
		return new String[] {
		    addDialog.getLabel(), addDialog.getResourceLocationType()
		};
	}
}
