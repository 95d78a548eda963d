/*
 * Completes one entry of a layer mapping: it is created with the source layer and the target map,
 * and each to variant puts source to target into that shared map and returns the caller so the
 * fluent chain continues. Mapping the same source layer again replaces the earlier target.
 */
package com.belsatro.jadice.document.internal.read.fluent;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.read.fluent.LayerMappingBuilder;

import java.util.Map;

public class LayerMappingBuilderImpl<T> implements LayerMappingBuilder<T> {

  private final T caller;
  private final DocumentLayer from;
  private final Map<DocumentLayer, DocumentLayer> mapping;

  protected LayerMappingBuilderImpl(T caller, DocumentLayer from, Map<DocumentLayer, DocumentLayer> mapping) {
    this.caller = caller;
    this.from = from;
    this.mapping = mapping;
  }

  @Override
  public T to(DocumentLayer to) {
    // Also applies to the named and fixed-layer variants, since all of them end up here.
    if (to == null) {
      throw new IllegalArgumentException("to must not be null");
    }
    mapping.put(from, to);
    return caller;
  }
  
  @Override
  public T toDefaultLayer() {
    return to(DocumentLayer.DEFAULT);
  }

  @Override
  public T toAnnotationsLayer() {
    return to(DocumentLayer.ANNOTATIONS);
  }
  
  @Override
  public T toFormLayer() {
    return to(DocumentLayer.FORM);
  }
  
  @Override
  public T toBackgroundLayer() {
    return to(DocumentLayer.BACKGROUND);
  }

  @Override
  public T to(String toName) {
    return to(DocumentLayer.get(toName));
  }

}
