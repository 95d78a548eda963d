package com.belsatro.jadice.document.render;

import java.io.Serializable;

public class RenderSettingsEvent
    implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String propertyName;
  private final Object newValue;
  private final Object oldValue;

  private final RenderSettings source;
  private final RenderControls sourceControls;

  /**
   * The parameter order is old value before new value. The fields are stored in a different order.
   */
  public RenderSettingsEvent(RenderControls sourceControls, final RenderSettings source, final String propertyName,
      final Object oldValue, final Object newValue) {
    this.sourceControls = sourceControls;
    this.source = source;
    this.propertyName = propertyName;
    this.newValue = newValue;
    this.oldValue = oldValue;
  }

  /**
   * The copy shares the same source, controls and value references.
   */
  public RenderSettingsEvent(RenderSettingsEvent source) {
    this(source.sourceControls, source.source, source.propertyName, source.oldValue, source.newValue);
  }

  public RenderSettings getSource() {
    return source;
  }

  public RenderControls getSourceControls() {
    return sourceControls;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public Object getNewValue() {
    return newValue;
  }

  public Object getOldValue() {
    return oldValue;
  }

  @Override
  public String toString() {
    return paramString();
  }

  /**
   * Returns a String representing the state of this <code>RenderSettingsEvent</code>. This method is intended to be
   * used only for debugging purposes, and the content and format of the returned
   * string may vary between implementations. The returned string may be empty but may not be <code>null</code>.
   *
   * @return a String representation of this <code>Object</code>.
   */
  public String paramString() {
    // Null fields are appended as the text "null", so the result is never null.
    StringBuffer sb =
        new StringBuffer(getClass().getCanonicalName()).append(": SourceControl: ").append(sourceControls)
            .append(" Source: ").append(source).append(" PropertyName: ").append(propertyName).append(" old Value: ")
            .append(oldValue).append(" new Value: ").append(newValue);
    return sb.toString();
  }

}
