package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.ProcessingSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for MarshallingSettings implementations.
 * 
 * @see MarshallingSettings
 */
public class BaseMarshallingSettings implements MarshallingSettings {
  private static final long serialVersionUID = 1L;
  
  /**
   * Holds only the layers whose state differs from defaultLayerStateEnabled. The default applies
   * to every other layer.
   */
  private final Set<DocumentLayer> layers = new HashSet<DocumentLayer>();
  
  private boolean defaultLayerStateEnabled = true;

  @Override
  public ProcessingSettings createSnapshot() {
    // The snapshot gets its own set, so later changes here do not affect it. The layer objects
    // themselves are shared.
    BaseMarshallingSettings copy = new BaseMarshallingSettings();
    copy.defaultLayerStateEnabled = this.defaultLayerStateEnabled;
    copy.layers.addAll(this.layers);
    return copy;
  }

  /**
   * Sets the layer enabled or disabled.
   * 
   * @param layer
   *          The layer to enable or disable.
   * @param enable
   *          <code>true</code> iff the layer should be enabled. The default is <code>true</code>.
   * 
   * @throws IllegalArgumentException
   *           If <code>layer</code> is <code>null</code>.
   */
  public void setDocumentLayerEnabled(DocumentLayer layer, boolean enable) {
    if (layer == null)
      throw new IllegalArgumentException("layer must not be null.");
    
    boolean isEnabled = isDocumentLayerEnabled(layer);
    if (isEnabled != enable) {
      // If the layer currently matches the default, it is not in the set, so adding it records a
      // deviation. Otherwise removing it restores the default. Setting the current state changes
      // nothing.
      if (defaultLayerStateEnabled == isEnabled) {
        // we have a deviation from the default settings
        layers.add(layer);
      } else {
        // we remove the layer from the deviation list
        layers.remove(layer);
      }
    }
  }

  /**
   * Enables all {@link DocumentLayer}s.
   */
  public void enableAllLayers() {
    // Old deviations must be cleared, or they would be read against the new default.
    this.layers.clear();
    this.defaultLayerStateEnabled = true;
  }

  /**
   * Disables all {@link DocumentLayer}s.
   */
  public void disableAllLayers() {
    this.layers.clear();
    this.defaultLayerStateEnabled = false;
  }

  /**
   * Returns <code>true</code> iff the given {@link DocumentLayer} is enabled for marshalling.
   * 
   * @param layer
   *          The layer to check.
   * @return <code>true</code> iff the given {@link DocumentLayer} is enabled for marshalling.
   * 
   * @throws IllegalArgumentException
   *           If <code>layer</code> is <code>null</code>.
   */
  public boolean isDocumentLayerEnabled(DocumentLayer layer) {
    if (layer == null)
      throw new IllegalArgumentException("layer must not be null.");

    // Listed layers invert the default. With default true, a listed layer is disabled; with
    // default false, a listed layer is enabled.
    return defaultLayerStateEnabled ^ layers.contains(layer);
  }

  /**
   * Returns only those layers of <code>layers</code> that are enabled.
   * 
   * @param layers
   *          The list of layers to filter.
   * @return Only those layers of <code>layers</code> that are enabled.
   */
  public List<DocumentLayer> getEnabledLayers(Collection<DocumentLayer> layers) {
    ArrayList<DocumentLayer> result = new ArrayList<DocumentLayer>();
    
    // Input order and duplicates are kept. A null element throws IllegalArgumentException from
    // isDocumentLayerEnabled.
    for (DocumentLayer layer : layers) {
      if (isDocumentLayerEnabled(layer)) {
        result.add(layer);
      }
    }
    
    return result;
  }
}
