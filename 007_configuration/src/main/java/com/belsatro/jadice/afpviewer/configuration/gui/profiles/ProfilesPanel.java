/*
 * Specializes the generic resource options panel for profiles. It creates a ProfilesModel from the
 * controller's resource provider and lazily creates a single details panel. A new profile is added
 * through an input dialog whose entered text becomes the single name parameter that the model
 * validates and adds.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.profiles;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanel;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelController;

import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

final class ProfilesPanel extends AfpResourceOptionsPanel<ProfilesModel> {

  private ProfileDetailsPanel detailsPanel;
  private final static String MASTER_LABEL = "ProfilesPanel.MasterLabel.text";

  ProfilesPanel(final AfpResourceOptionsPanelController controller) {
    super(controller);
  }

  @Override
  protected ProfileDetailsPanel getDetailsPanel() {
    if (detailsPanel == null) {
      detailsPanel = new ProfileDetailsPanel(getController());
    }
    return detailsPanel;
  }

  @Override
  protected ProfilesModel createModel() {
    return new ProfilesModel(getController().getResourceProvider());
  }

  @Override
  protected String getMasterLabel() {
    return NbBundle.getMessage(ProfilesPanel.class, MASTER_LABEL);
  }

  @Override
  protected NotifyDescriptor getAddDialogDescriptor() {
    // The first text is the dialog's field label and the second is its title.
    return new NotifyDescriptor.InputLine(
        NbBundle.getMessage(ProfilesPanel.class,
            "ProfilesPanel.nameLabel.text"),
        NbBundle.getMessage(ProfilesPanel.class, "ProfilesPanel.NewProfile"));
  }

  @Override
  protected String[] getParametersFromDialog(final NotifyDescriptor descriptor) {
    // The cast holds only for the InputLine descriptor built by getAddDialogDescriptor.
    return new String[] { ((NotifyDescriptor.InputLine) descriptor)
        .getInputText() };
  }
}
