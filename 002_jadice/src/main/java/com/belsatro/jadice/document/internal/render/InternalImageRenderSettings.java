package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.render.AbstractListenableRenderSettings;
import com.belsatro.jadice.document.render.ImageRenderSettings;
import com.belsatro.jadice.document.render.RenderSettings;

/**
 * This class subclasses AbstractListenableRenderSettings to contain settings
 * that manipulate the rendering of images resources.
 * 
 * @see com.belsatro.jadice.document.render.ImageRenderSettings
 */
@SuppressWarnings("javadoc")
public class InternalImageRenderSettings extends AbstractListenableRenderSettings {

  /**
   * Rendering bias
   */
  public static enum Bias {
    Balanced,
    OptimizeQuality,
    OptimizeSpeed,
    ReduceMemoryConsumption,
  }

  private static final long serialVersionUID = 1L;

  /**
   * Balanced applies until set or updated otherwise.
   */
  private Bias bias = Bias.Balanced;

  /**
   * The inherited update rule for the ImageRenderSettings will overwrite the
   * old values with the new values unconditionally. None of the values is
   * optional, so for all properties that is legal.
   * 
   * @see com.belsatro.jadice.document.render.AbstractListenableRenderSettings#update(java.lang.String,
   *      com.belsatro.jadice.document.render.RenderSettings, java.lang.Object[])
   */
  @Override
  public void update(String path, RenderSettings otherSettings, Object... indices) {
    // Null path or settings, or settings of another type, are rejected before any field changes.
    if (path == null) {
      throw new IllegalArgumentException("propertyName must not be null.");
    }
    if (otherSettings == null) {
      throw new IllegalArgumentException("other setting must not be null.");
    }
    if (!(otherSettings instanceof InternalImageRenderSettings)) {
      throw new IllegalArgumentException("other setting is not of the same type of this class.");
    }

    InternalImageRenderSettings irs = (InternalImageRenderSettings) otherSettings;

    // Only the "bias" path copies a value; any other path is accepted and ignored.
    if ("bias".equals(path)) {
      this.bias = irs.bias;
    }
  }

  @Override
  public ProcessingSettings createSnapshot() {
    InternalImageRenderSettings result = new InternalImageRenderSettings();
    // The snapshot carries only the bias value.
    result.bias = this.bias;

    return result;
  }

  public Bias getBias() {
    return bias;
  }

  public void setBias(Bias bias) {
    this.bias = bias;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Built from bias alone, matching equals.
    result = prime * result + ((bias == null) ? 0 : bias.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so a subclass instance with the same bias is not equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final InternalImageRenderSettings other = (InternalImageRenderSettings) obj;
    if (bias != other.bias) {
      return false;
    }
    return true;
  }

}
