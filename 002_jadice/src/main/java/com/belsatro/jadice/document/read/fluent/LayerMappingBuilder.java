package com.belsatro.jadice.document.read.fluent;

import com.belsatro.jadice.document.DocumentLayer;

/**
 * T is the builder returned once the target layer is chosen, so chaining resumes on it, for
 * example TaskBuilder or ReadConfigurer.
 */
public interface LayerMappingBuilder<T> {
  /**
   * Maps to the given layer.
   */
  public T to(DocumentLayer targetLayer);

  /**
   * Maps to the default layer of the target document.
   */
  public T toDefaultLayer();

  /**
   * Maps to the background layer of the target document.
   */
  public T toBackgroundLayer();

  /**
   * Maps to the annotations layer of the target document.
   */
  public T toAnnotationsLayer();

  /**
   * Maps to the form layer of the target document.
   */
  public T toFormLayer();

  /**
   * Maps to the layer with the given name.
   */
  public T to(String name);
}
