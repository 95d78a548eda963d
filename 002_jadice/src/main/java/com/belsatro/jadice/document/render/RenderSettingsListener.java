package com.belsatro.jadice.document.render;

/**
 * A RenderSettingsListener has to be registered with an instance of {@link RenderControls} in order to be informed about
 * changes to the settings provided by the controls. 
 * 
 * <p>
 * Note that a particular implementation of {@link RenderControls} might return different settings for the same 
 * settings type during the livetime of an RenderControls instance.
 *
 */
public interface RenderSettingsListener {
  
  /**
   * Inventory implements this for its document and page controls. getSourceControls on the event
   * tells them apart.
   */
  void settingsChanged(final RenderSettingsEvent event);
}
