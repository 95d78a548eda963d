/*
 * Master/detail options panel for resource maps. It supplies a ResourceMapsModel built on the
 * controller's resource provider, a lazily created details panel and a localized master label. Its
 * add dialog is a single-line name input. getParametersFromDialog returns that text as the only
 * parameter, matching the one-element params that addMaster and validateNewMasterParameters
 * require.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceMaps;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanel;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;

import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

final class ResourceMapsPanel extends AfpResourceOptionsPanel<ResourceMapsModel> {

  private ResourceMapsDetailsPanel detailsPanel;

  private static final String MASTER_LABEL = "ResourceMapsPanel.MasterLabel.text";

  ResourceMapsPanel(final AfpResourceOptionsPanelController controller) {
    super(controller);
  }

  @Override
  protected ResourceMapsDetailsPanel getDetailsPanel() {
    // Created once and reused for every later request.
    if (this.detailsPanel == null) {
      this.detailsPanel = new ResourceMapsDetailsPanel(this.getController());
    }
    return this.detailsPanel;
  }

  @Override
  protected ResourceMapsModel createModel() {
    return new ResourceMapsModel(this.getController().getResourceProvider());
  }

  @Override
  protected String getMasterLabel() {
    return NbBundle.getMessage(ResourceMapsPanel.class, MASTER_LABEL);
  }

  @Override
  protected NotifyDescriptor getAddDialogDescriptor() {
    return new NotifyDescriptor.InputLine(NbBundle.getMessage(ResourceMapsPanel.class, "ResourceMapsPanel.nameLabel.text"), NbBundle.getMessage(ResourceMapsPanel.class, "ResourceMapsPanel.newResourceMap.text"));
  }

  @Override
  protected String[] getParametersFromDialog(final NotifyDescriptor descriptor) {
    // The cast relies on the descriptor coming from getAddDialogDescriptor, which always builds an
    // InputLine.
    return new String[] { ((NotifyDescriptor.InputLine) descriptor).getInputText() };
  }

}
