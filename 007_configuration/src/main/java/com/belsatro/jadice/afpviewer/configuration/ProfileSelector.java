/*
 * Toolbar action that shows a label and a combo box of resource profiles, and remembers the chosen
 * one. The list comes from the root resource map IDs of the configuration loaded through the
 * AfpViewerConfigUtils in the default Lookup. A localized "no external resources" entry always
 * comes first. The constructor registers this object with that utility, so every stored
 * configuration rebuilds the list. Choosing an item runs actionPerformed, which records it in
 * selectedProfile and writes its tid to module preferences; a rebuild reads that tid back to
 * restore the selection.
 */
package com.belsatro.jadice.afpviewer.configuration;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourcesConfiguration;
import com.belsatro.jadice.netbeans.utilities.ResourceProfileSelector;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.actions.Presenter;

public class ProfileSelector
  extends AbstractAction
  implements Presenter.Toolbar, ResourceProfileSelector, PropertyChangeListener
{

  private final JPanel selector;
  private JComboBox<ResourceMap> box;

  /**
   * Placeholder entry carrying only a display name and the ORDERED strategy. Its tid is null, so
   * it never matches a stored preference, and the code recognises it by identity.
   */
  private final ResourceMap noResources = new ResourceMap(
                                                          NbBundle.getMessage(
                                                                              ProfileSelector.class,
                                                                              "ProfileSelector.NoExternalResources"),
                                                          null,
                                                          null,
                                                          null,
                                                          null,
                                                          null,
                                                          ResourceMap.MappingStrategy.ORDERED,
                                                          null);
  /**
   * Assigned only in actionPerformed; getSelectedProfile returns whatever was last chosen in the
   * box.
   */
  private ResourceMap selectedProfile;

  private AfpViewerConfigUtils configUtils;

  private Preferences preferences;

  private static final Logger logger = LoggerFactory
    .getLogger(ProfileSelector.class);

  private static final String PREFS_NODE = "LAST_SELECTED_PROFILE";

  private static final String KEY_COULD_NO_LOAD_CONFIG = "ProfileSelector.couldNotLoadConfig";

  private static final String KEY_NO_EXTERNAL_RESOURCES = "ProfileSelector.NoExternalResources";

  private static final String KEY_RESOURCE_PROFILE = "ProfileSelector.AFPResourceProfile";

  public ProfileSelector()
  {
    super();
    this.selector = new JPanel();
    this.selector.getInsets(new Insets(0, 0, 0, 0));
    this.selector
      .add(new JLabel(
                      NbBundle.getMessage(ProfileSelector.class,
                                          KEY_RESOURCE_PROFILE)));
    this.box = new JComboBox<ResourceMap>();
    // setAction makes this object the box's action listener, so choosing an item calls
    // actionPerformed.
    this.box.setAction(this);
    this.selector.add(this.box);
    this.rebuildSelection();
    // Registered after the first build; from here on each storeConfiguration on the same utility
    // reruns rebuildSelection.
    this.getConfigUtils().addConfigurationChangedListener(this);
  }

  /**
   * The selector of the default Lookup, so the toolbar shows the one the viewers ask for the
   * profile.
   */
  public static ProfileSelector getDefault()
  {
    return Lookup.getDefault().lookup(ProfileSelector.class);
  }

  Preferences getPrefs()
  {
    // Resolved once and cached, as configUtils is below.
    if (this.preferences == null)
      this.preferences = NbPreferences.forModule(ProfileSelector.class);
    return this.preferences;
  }

  /**
   * @return the configUtils
   */
  public AfpViewerConfigUtils getConfigUtils()
  {
    if (configUtils == null)
      configUtils = Lookup
        .getDefault().lookup(AfpViewerConfigUtils.class);
    return configUtils;
  }

  /**
   * Sets the selection in the ComboBox to the last selected profile from the
   * {@link Preferences}
   */
  private void rebuildSelection()
  {
    ResourcesConfiguration config = null;
    try
    {
      // On failure the user sees an error dialog and the error is logged; config stays null, so
      // the box ends up holding only the placeholder.
      config = getConfigUtils().loadConfiguration();
    }
    catch (ResourceConfigException ex)
    {
      DialogDisplayer
        .getDefault()
        .notify(
                new NotifyDescriptor.Message(NbBundle.getMessage(
                                                                 ProfileSelector.class,
                                                                 KEY_COULD_NO_LOAD_CONFIG),
                                             NotifyDescriptor.ERROR_MESSAGE));
      ProfileSelector.logger
        .error("Access on resource configuration failed!", ex);
    }
    int counter = 0;
    // Example: with three root IDs the array has four slots; the placeholder is at 0 and the
    // profiles are at 1 to 3, in the order the ID collection iterates.
    final int sizeOfProfiles = ((config != null) &&
                                (config.getRootResourceMapIds() != null)) ? config
      .getRootResourceMapIds().size() : 0;
    final ResourceMap[] profiles = new ResourceMap[sizeOfProfiles + 1];
    profiles[counter++] = this.noResources;
    if (sizeOfProfiles > 0)
    {
      for (final String profileId : config.getRootResourceMapIds())
      {
        profiles[counter++] = config.getResourceMap(profileId);
      }
    }
    // A DefaultComboBoxModel built from a non-empty array selects its first element, the
    // placeholder, so the preference lookup below runs after each rebuild.
    this.box.setModel(new DefaultComboBoxModel<ResourceMap>(profiles));
    ResourceMap selectedItem = this.box.getSelectedItem() != null
      ? (ResourceMap)this.box.getSelectedItem() : this.noResources;
    if (selectedItem == this.noResources)
    {
      // The first profile whose tid equals the stored value wins. With nothing stored, or ""
      // stored for the placeholder, nothing matches and the placeholder stays selected.
      final String tidSelectedProfile = this.getPrefs().get(PREFS_NODE, null);
      for (final ResourceMap profile : profiles)
      {
        if ((profile.getTid() != null) &&
            (profile.getTid().equals(tidSelectedProfile)))
        {
          selectedItem = profile;
          break;
        }
      }
    }
    this.box.setSelectedItem(selectedItem);
  }

  public void actionPerformed(final ActionEvent e)
  {

    this.selectedProfile = (ResourceMap)this.box.getSelectedItem();
    // The placeholder's null tid is stored as "", which no profile tid equals on the next rebuild.
    this.getPrefs().put(PREFS_NODE,
                        ((this.selectedProfile.getTid() != null)
                          ? this.selectedProfile.getTid() : ""));
  }

  /**
   * {@inheritDoc}
   */
  public Component getToolbarPresenter()
  {
    return this.selector;
  }

  /**
   * @return the selectedProfile
   */
  public ResourceMap getSelectedProfile()
  {
    return selectedProfile;
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    // Only CONFIGURATION_CHANGED events rebuild the list; any other property name is ignored.
    if (evt.getPropertyName().equals(AfpViewerConfigUtils.CONFIGURATION_CHANGED))
    {
      rebuildSelection();
    }
  }
}
