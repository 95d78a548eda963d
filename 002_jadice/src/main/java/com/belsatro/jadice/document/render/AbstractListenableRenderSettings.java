/*
 * Base for render settings that report property changes to at most one handler. The handler is
 * transient, so it is not serialized, and fireChanged does nothing while none is set.
 */
package com.belsatro.jadice.document.render;

public abstract class AbstractListenableRenderSettings implements RenderSettings {

  private static final long serialVersionUID = 1L;

  private transient SettingsChangeHandler callback;

  public void setSettingsChangeHandler(SettingsChangeHandler callback) {
    this.callback = callback;
  }

  public SettingsChangeHandler getSettingsChangeHandler() {
    return callback;
  }

  protected void fireChanged(String property, Object oldValue, Object newValue) {
    SettingsChangeHandler c = callback;
    if (c != null) {
      c.fireSettingsChanged(this, property, oldValue, newValue);
    }
  }
}
