/*
 * Supplies the data behind the profiles options page, where a profile is a root resource map of
 * the resource configuration. The profiles fill the master table, and the resource maps assigned
 * to the selected profile (getModelDetail) fill a detail table that is created lazily. Each change
 * to the detail is followed by updateResourceMaps, which reloads that table from the profile.
 * Profile names must be non-blank and unique among the profiles. Maps about to be added are
 * checked with AddMapToProfileValidator, and any conflicts are joined into one localized message.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.profiles;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceConfigProvider;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelModel;
import com.belsatro.jadice.afpviewer.configuration.gui.ProfilesTableModel;
import com.belsatro.jadice.afpviewer.configuration.gui.ResourceMapsTableModel;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.netbeans.utilities.AddValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

public class ProfilesModel extends AfpResourceOptionsPanelModel<ResourceMap> {
  private ResourceMapsTableModel resourceMapsTableModel;

  private final static String KEY_SAME_AS_SELECTED = "ProfilesModel.cantAddResourceMap.sameAsSelected";
  private final static String KEY_SAME_AS_ASSIGNED = "ProfilesModel.cantAddResourceMap.sameAsAssigned";
  private final static String KEY_CANT_ADD_MAP = "ProfilesModel.cantAddResourceMap";
  private final static String KEY_PROFILE_ALREADYEXISTING = "ProfilesModel.profileAlreadyExisting";
  private final static String KEY_PROFILE_HAS_INVALID_NAME = "ProfilesMode.profileHasInvalidName";

  ProfilesModel(final AfpResourceConfigProvider configProvider) {
    super(configProvider);
  }

  @Override
  protected ProfilesTableModel createMasterTableModel() {
    ProfilesTableModel profilesTableModel = null;
    try {
      profilesTableModel = new ProfilesTableModel(getMasterObjects());
    } catch (final ResourceConfigException ex) {
      profilesTableModel = new ProfilesTableModel(new ArrayList<ResourceMap>());
    }
    return profilesTableModel;
  }

  protected ResourceMapsTableModel getSelectableMapsTableModel()
      throws ResourceConfigException {
    // The result is every map, minus those already assigned to the selected profile, minus the
    // profiles themselves. Example: all maps {A, B, P}, where profile P holds {A}, leaves {B}.
    final Set<ResourceMap> selectableMaps = new HashSet<ResourceMap>(getResourceConfiguration().getAllResourceMaps());

    selectableMaps.removeAll(getModelDetail().getResourceMaps());
    selectableMaps.removeAll(getMasterObjects());

    return new ResourceMapsTableModel(selectableMaps);
  }

  ResourceMapsTableModel getResourceMapsTableModel() {
    // The table is built once, from the current detail's maps, which are null when no profile is
    // selected. Later changes reach it through updateObjects rather than through a new table.
    if (resourceMapsTableModel == null) {
      resourceMapsTableModel =
          new ResourceMapsTableModel(getResourceMaps());
    }

    return resourceMapsTableModel;
  }

  @Override
  protected void updateDetail() {
    updateResourceMaps();
  }

  @Override
  protected void removeMasterObject(final ResourceMap map)
      throws ResourceConfigException {
    getResourceConfiguration().removeResourceMap(map);
  }

  void removeResourceMaps(final int[] rowIndexes) {
    // Each index is resolved against the table as it is shown now. The table is refreshed only
    // once, after the loop, so the indexes stay valid while maps are removed.
    for (final int rowIndex : rowIndexes) {
      getModelDetail().removeResourceMap(
          getResourceMapsTableModel().getRowObject(rowIndex));
    }
    updateResourceMaps();
  }

  @Override
  protected Collection<ResourceMap> getMasterObjects()
      throws ResourceConfigException {
    final List<ResourceMap> profiles = new ArrayList<ResourceMap>();
    // The profiles keep the order in which the configuration returns its root map ids.
    for (final String id : getResourceConfiguration().getRootResourceMapIds()) {
      profiles.add(getResourceConfiguration().getResourceMap(id));
    }
    return profiles;
  }

  void updateResourceMaps() {
    getResourceMapsTableModel().updateObjects(getResourceMaps());
  }

  Collection<ResourceMap> getResourceMaps() {
    return getModelDetail() != null ? getModelDetail().getResourceMaps() : null;
  }

  @Override
  protected boolean validateDetail() throws ResourceConfigException {
    // With no profile selected there is no message, so validation passes.
    setValidationMessages(getModelDetail() != null ? validateProfileName(
        getModelDetail().getLabel(), false) : null);
    return null == getValidationMessages();
  }

  private String validateProfileName(final String name, final boolean newName)
      throws ResourceConfigException {
    if (name == null || name.trim().isEmpty()) {
      return NbBundle.getMessage(ProfilesModel.class,
          KEY_PROFILE_HAS_INVALID_NAME, name);
    } else {
      for (final ResourceMap map : getMasterObjects()) {
        // For an existing profile, its own entry is skipped, so keeping its current label passes.
        // For a new name, any profile with the same label is a conflict.
        if (map.getLabel().equals(name) &&
            (newName || !map.equals(getModelDetail())))
          return NbBundle.getMessage(ProfilesModel.class,
              KEY_PROFILE_ALREADYEXISTING, name);
      }
    }
    return null;
  }

  @Override
  protected int addMaster(final String... params) throws ResourceConfigException {
    if (1 != params.length)
      throw new IllegalArgumentException(
          "Expected only one name for a new profile.");

    final ResourceMap profile = new ResourceMap();

    profile.setMappingStrategy(ResourceMap.MappingStrategy.ORDERED);
    profile.setLabel(params[0]);

    final String tid = getResourceConfiguration().addResourceMap(profile, true);

    // The master table has to be reloaded before the new profile's row can be looked up by the tid
    // that addResourceMap returned.
    updateMaster();

    // try and return the position of the newly added profile
    for (int i = getMasterTableModel().getRowCount() - 1; i >= 0; i--) {
      if (getMasterTableModel().getRowObject(i).getTid().equals(tid))
        return i;
    }

    // fall back to the first position
    return 0;
  }

  String validateResourceMaps(final List<ResourceMap> resourceMaps) {
    String message = null;
    // Conflicts can arise within the selected maps themselves or between a selected map and one
    // already assigned to the profile.
    final List<AddValidator.Conflict> conflicts = new AddMapToProfileValidator().canAdd(getResourceMaps(), resourceMaps);
    if (!conflicts.isEmpty()) {

      final StringBuilder messageBuilder = new StringBuilder(
          NbBundle.getMessage(ProfilesModel.class, KEY_CANT_ADD_MAP));

      for (final AddValidator.Conflict conflict : conflicts) {
        messageBuilder.append("\n\"");

        // The message names the conflicting map and the selected map. Its wording depends on
        // whether the clash lies within the selection.
        final String messageKey = conflict.isConflictWithinSelection() ? KEY_SAME_AS_SELECTED : KEY_SAME_AS_ASSIGNED;

        messageBuilder.append(NbBundle.getMessage(ProfilesModel.class, messageKey, conflict.getConflictingElement(), conflict.getSelectedElement()));
      }
      message = messageBuilder.toString();
    }
    return message;
  }

  void addResourceMaps(final List<ResourceMap> resourceMaps) {
    // No validation is done here; validateResourceMaps is a separate step.
    for (final ResourceMap map : resourceMaps) {
      getModelDetail().addResourceMap(map);
    }
    updateResourceMaps();
  }

  @Override
  protected String validateNewMasterParameters(final String... params) {
    if (params.length != 1) {
      throw new IllegalArgumentException(
          "Expected only a Name but received: " + params);
    }

    try {
      // Passing true means that any existing profile with this label is rejected. A configuration
      // error is returned as the validation message.
      return validateProfileName(params[0], true);
    } catch (final ResourceConfigException ex) {
      return ex.getMessage();
    }
  }
}
