package com.belsatro.jadice.document.render;

/**
 * A simple interface connecting {@link RenderSettings} implementations with
 * {@link RenderControls} to help propagate settings changes.
 * 
 */
interface SettingsChangeHandler {

  /**
   * Notifies about a changed property.
   * 
   * @param source the {@link RenderSettings} originating the change.
   * @param propertyName the name of the changed property.
   * @param oldValue the old value of the property.
   * @param newValue the new value of the property.
   */
  public void fireSettingsChanged(
      final RenderSettings source, final String propertyName,
      final Object oldValue, final Object newValue);
}
