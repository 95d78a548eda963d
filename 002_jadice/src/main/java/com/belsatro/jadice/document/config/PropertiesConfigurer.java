package com.belsatro.jadice.document.config;

import com.belsatro.util.preferences.PreferenceStore;

/**
 * {@link PropertiesConfigurer} are used to configure the jadice host
 * environment.
 */
public interface PropertiesConfigurer {

  /**
   * Configures the jadice environment based on the given
   * {@link PreferenceStore}.
   * 
   * @param preferenceStore the configured preference store
   */
  public void configure(PreferenceStore preferenceStore);
}
