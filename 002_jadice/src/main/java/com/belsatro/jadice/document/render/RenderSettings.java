package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.ProcessingSettings;

/**
 * RenderSettings contain the set of parameters to control the dynamic aspects of rendering. In order to provide an
 * uniform mechanism (offered by {@link RenderControls} and {@link RenderSettingsListener}) some kind of standardized
 * mechanism to exchange settings has to be established.
 * 
 * A settings typically provide controlled access to a subset of the processing aspects (such as a collection of
 * parameters) by means of a well defined interface. These interfaces may be defined in a specific enumeration.
 * 
 * A settings object can provide the necessary properties but does not judge whether changing a certain value is allowed
 * or not (this is up to the user of such object). The mechanism is very simple and optimized for a quick exchange of
 * settings, not for their verification.
 *
 */
public interface RenderSettings
    extends ProcessingSettings {
  /**
   * Copies only the named property from another settings object of the same type.
   * TextRenderSettings rejects null and other types, and ignores unknown names.
   */
  void update(String propertyName, final RenderSettings other, Object... args);
}
