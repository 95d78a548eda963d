/*
 * Backs the resource map options page. The master list holds every resource map in the shared
 * configuration except the root maps, and the detail is the selected map's type and its ordered
 * resource locations. Every edit to the locations copies the current list, changes the copy, then
 * rewrites the detail map through updateResourceLocationsOrder, which also refills the locations
 * table. The types combo model and the locations table model are built lazily. updateDetail drops
 * the combo model so it is rebuilt for the new selection, while the table model is kept and
 * refilled. Adding a map and editing the selected one share the same name check.
 */
package com.belsatro.jadice.afpviewer.configuration.gui.resourceMaps;

import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceConfigProvider;
import com.belsatro.jadice.afpviewer.configuration.gui.AfpResourceOptionsPanelModel;
import com.belsatro.jadice.afpviewer.configuration.gui.ComboboxItem;
import com.belsatro.jadice.afpviewer.configuration.gui.ResourceLocationsTableModel;
import com.belsatro.jadice.afpviewer.configuration.gui.ResourceMapsTableModel;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.jadice.format.modca.resource.ResourceLoader.Type;
import com.belsatro.jadice.netbeans.utilities.AbstractObjectTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class ResourceMapsModel extends AfpResourceOptionsPanelModel<ResourceMap> {

  /**
   * Null means getTypesModel must rebuild it, and updateDetail clears it whenever the detail
   * changes.
   */
  private ComboBoxModel<ComboboxItem<Type>> typesModel;

  /**
   * Created once on first use and then refilled in place, so a view bound to it keeps seeing
   * updates.
   */
  private ResourceLocationsTableModel resourceLocationsTableModel;

  ResourceMapsModel(final AfpResourceConfigProvider configProvider) {
    super(configProvider);
  }

  @Override
  protected void updateDetail() {
    // Cleared first so the next getTypesModel call selects the new detail's type rather than the
    // old one.
    this.typesModel = null;
    this.updateResourceLocations();
  }

  @Override
  protected void removeMasterObject(final ResourceMap masterObject) throws ResourceConfigException {
    getResourceConfiguration().removeResourceMap(masterObject);
  }

  /**
   * Returns all resource maps except the root resource maps.
   */
  @Override
  protected Collection<ResourceMap> getMasterObjects() throws ResourceConfigException {
    final Collection<ResourceMap> result = new ArrayList<>();
    for (final ResourceMap resourceMap : getResourceConfiguration().getAllResourceMaps()) {
      // A map is treated as root by tid membership in the configuration's root id set, so root
      // maps never appear in the master table.
      if (!getResourceConfiguration().getRootResourceMapIds().contains(resourceMap.getTid())) {
        result.add(resourceMap);
      }
    }
    return result;
  }

  @Override
  protected boolean validateDetail() throws ResourceConfigException {
    // A null message means the detail is valid, so with no detail selected validation always
    // passes.
    setValidationMessages(this.getModelDetail() != null ? this.validateResourceMapName(this.getModelDetail().getLabel(), false) : null);
    return getValidationMessages() == null;
  }

  @Override
  protected int addMaster(final String... params) throws ResourceConfigException {
    if (1 != params.length) {
      throw new IllegalArgumentException("Expected only one name for a new profile.");
    }
    final ResourceMap resourceMap = new ResourceMap();
    resourceMap.setMappingStrategy(ResourceMap.MappingStrategy.ORDERED);
    resourceMap.setLabel(params[0]);
    // The returned tid is the only way to find the new map's row after updateMaster rebuilds the
    // table.
    final String tid = getResourceConfiguration().addResourceMap(resourceMap, false);
    updateMaster();
    // Searched from the last row backwards; if no row matches the tid, row 0 is returned.
    for (int i = getMasterTableModel().getRowCount() - 1; i >= 0; i--) {
      if (getMasterTableModel().getRowObject(i).getTid().equals(tid)) {
        return i;
      }
    }
    return 0;
  }

  @Override
  protected String validateNewMasterParameters(final String... params) {
    if (params.length != 1) {
      throw new IllegalArgumentException("Expected only a Name but received: " + params);
    }
    // Configuration errors raised while listing maps become the validation message instead of
    // propagating.
    try {
      return this.validateResourceMapName(params[0], true);
    } catch (final ResourceConfigException ex) {
      return ex.getMessage();
    }
  }

  private String validateResourceMapName(final String name, final boolean newName) throws ResourceConfigException {
    if ((name == null) || name.trim().isEmpty()) {
      return "Der Name einer Resource Map muss mindestens ein Zeichen enthalten.";
    }
    for (final ResourceMap map : getMasterObjects()) {
      // For a new name any existing map with that label conflicts. When editing, the selected
      // detail itself is ignored, so keeping its name passes. The check is an exact,
      // case-sensitive match, so "Map" and "map" do not clash.
      if (map.getLabel().equals(name) && (newName || !map.equals(this.getModelDetail()))) {
        return "Es existiert bereits eine Resource Map mit dem Namen " + name + ".";
      }
    }
    return null;
  }

  @Override
  protected AbstractObjectTableModel<ResourceMap> createMasterTableModel() {
    ResourceMapsTableModel resourceMaps = null;
    try {
      // If the maps cannot be read, the table starts empty instead of failing panel creation.
      resourceMaps = new ResourceMapsTableModel(getMasterObjects());
    } catch (final ResourceConfigException ex) {
      resourceMaps = new ResourceMapsTableModel(new ArrayList<>());
    }
    return resourceMaps;
  }

  ComboBoxModel<ComboboxItem<Type>> getTypesModel() {
    if (this.typesModel == null) {
      final Vector<ComboboxItem<Type>> types = new Vector<>();
      // The first entry carries a null type and stands for all types. selectedItem stays null when
      // there is no detail or the detail's type matches no enum value.
      types.add(new ComboboxItem<>("All types", null));
      ComboboxItem<Type> selectedItem = null;
      for (final Type type : ResourceLoader.Type.values()) {
        final String label = ResourceMapsTableModel.getResourceTypeLabel(type);
        final ComboboxItem<Type> typeItem = new ComboboxItem<>(label, type);
        types.add(typeItem);
        if ((this.getModelDetail() != null) && type.equals(this.getModelDetail().getResourceType())) {
          selectedItem = typeItem;
        }
      }
      this.typesModel = new DefaultComboBoxModel<>(types);
      this.typesModel.setSelectedItem(selectedItem);
    }
    return this.typesModel;
  }

  ResourceLocationsTableModel getResourceLocationsTableModel() {
    if (this.resourceLocationsTableModel == null) {
      // getResourceLocations returns null when no detail is selected, so the table may be created
      // from null.
      this.resourceLocationsTableModel = new ResourceLocationsTableModel(this.getResourceLocations());
    }
    return this.resourceLocationsTableModel;
  }

  Collection<ResourceLocation> getResourceLocations() {
    return this.getModelDetail() != null ? this.getModelDetail().getResourceLocationsAsResourceLocation() : null;
  }

  void updateResourceLocations() {
    this.getResourceLocationsTableModel().updateObjects(this.getResourceLocations());
  }

  void removeResourceLocations(final int[] rowIndexes) {
    // Row objects are looked up by table index before the list changes. They are then removed from
    // a copy of the detail's list by equality.
    final List<ResourceLocation> locationsToBeAdded = new ArrayList<>();
    for (final int rowIndex : rowIndexes) {
      locationsToBeAdded.add(this.getResourceLocationsTableModel().getRowObject(rowIndex));
    }
    // Needs a selected detail: getResourceLocations returns null otherwise, and copying null
    // throws.
    final ArrayList<ResourceLocation> locations = new ArrayList<>(this.getResourceLocations());
    locations.removeAll(locationsToBeAdded);
    this.updateResourceLocationsOrder(locations);
  }

  ResourceLocationsTableModel getSelectableResourceLocationsTableModel() throws ResourceConfigException {
    final Set<ResourceLocation> selectableLocations = new HashSet<>(getResourceConfiguration().getAllResourceLocations());
    // Locations already in the map are excluded, so only the others are offered. The HashSet does
    // not keep the configuration's order.
    selectableLocations.removeAll(this.getModelDetail().getResourceLocationsAsResourceLocation());
    return new ResourceLocationsTableModel(selectableLocations);
  }

  void addResourceLocations(final List<ResourceLocation> locationsToBeAdded) {
    final ArrayList<ResourceLocation> locations = new ArrayList<>(this.getResourceLocations());
    locations.addAll(locationsToBeAdded);
    this.updateResourceLocationsOrder(locations);
  }

  void moveResourceLocationsUp(final int[] indexes) {
    final ArrayList<ResourceLocation> locations = new ArrayList<>(this.getResourceLocations());
    for (final int index : indexes) {
      // Row 0 cannot move up and is skipped. Rows are read from the table, which is refreshed only
      // at the end. For example, indexes [1,2] over [A,B,C] first give [B,A,C], then C moves from
      // 2 to 1, giving [B,C,A].
      if ((index - 1) > -1) {
        final ResourceLocation selectedObject = this.getResourceLocationsTableModel().getRowObject(index);
        final int indexInLocations = locations.indexOf(selectedObject);
        locations.remove(selectedObject);
        locations.add(indexInLocations - 1, selectedObject);
      }
    }
    this.updateResourceLocationsOrder(locations);
  }

  void moveResourceLocationsDown(final int[] indexes) {
    final ArrayList<ResourceLocation> locations = new ArrayList<>(this.getResourceLocations());
    // Walks the selection from the end so a lower row moves before the row above it. For example,
    // indexes [0,1] over [A,B,C] give [A,C,B], then [C,A,B].
    for (int i = indexes.length - 1; i >= 0; i--) {
      final int index = indexes[i];
      // The last row cannot move down and is skipped.
      if ((index + 1) < locations.size()) {
        final ResourceLocation selectedObject = this.getResourceLocationsTableModel().getRowObject(index);
        final int indexInLocations = locations.indexOf(selectedObject);
        locations.remove(selectedObject);
        locations.add(indexInLocations + 1, selectedObject);
      }
    }
    this.updateResourceLocationsOrder(locations);
  }

  /**
   * Replaces the resource locations of the current detail with the given ones, in the given order.
   */
  private void updateResourceLocationsOrder(final Collection<ResourceLocation> locations) {
    // The list is cleared and rebuilt with consecutive indexes from 0, so the stored order matches
    // the list's order.
    this.getModelDetail().setResourceLocations(null);
    int newIndex = 0;
    for (final ResourceLocation location : locations) {
      this.getModelDetail().addResourceLocation(location, newIndex++);
    }
    // Refills the shared table model so the view shows the new order.
    this.updateResourceLocations();
  }

}
