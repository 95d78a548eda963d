package com.belsatro.jadice.printer;

import com.belsatro.jadice.document.DocumentLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;

/**
 * A LayerSelection is a collection of related {@link DocumentLayer}s, which jadice tk assigns a particular
 * function during printing Every selection is identified by it's i18n-key.
 */
public class LayerSelection {

  /**
   * @param i18nKey Identifier for this selection
   * @param layers Layers, which are part of this selection
   */
  public LayerSelection(String i18nKey, Collection<DocumentLayer> layers) {
    this.i18nKey = i18nKey;
    // The layers are copied into a list owned by this selection, so later changes to the passed
    // collection do not affect it; a null collection throws NullPointerException.
    this.layers = new ArrayList<DocumentLayer>();
    this.layers.addAll( layers );
  }

  /**
   * @param i18nKey Identifier for this selection
   * @param layers Layers, which are part of this selection
   */
  public LayerSelection(String i18nKey, DocumentLayer... layers) {
    // Calling with no layers yields an empty selection.
    this( i18nKey, Arrays.asList( layers ) );
  }

  /**
   * @return the layers, which are part of this selection
   */
  public Collection<DocumentLayer> getLayers() {
    // Returns the internal list, so changes through it alter the selection.
    return layers;
  }

  /**
   * @param strings StringResource, which is used to translate this selection's identifier
   * @return the i18n-key as String
   */
  public String getName(ResourceBundle strings) {
    // ResourceBundle.getString throws MissingResourceException when the key is absent.
    return strings.getString( i18nKey );
  }

  private String i18nKey;

  private Collection<DocumentLayer> layers;
}
