package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.config.PropertiesConfigurer;
import com.belsatro.util.preferences.PreferenceStore;

/**
 * Simple configurer class that reads the properties related to {@link WorkaroundAnyBlit}
 * and handles them accordingly.
 */
public class WorkaroundAnyBlitManagerConfigurer implements PropertiesConfigurer
{
  static final String KEY_INSTALLATION_ALLOWED = "jadice.viewer.workaroundAnyBlit.allowed";

  @Override
  public void configure(PreferenceStore store) {
    // A missing property allows installation. The flag only matters if this runs before install();
    // setting it to false later does not undo an installation.
    WorkaroundAnyBlitManager.INSTANCE.setInstallationAllowed(
        store.getPreferenceAsBoolean(KEY_INSTALLATION_ALLOWED, true));
  }
}
