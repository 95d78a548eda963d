package com.belsatro.jadice.annotation;

/**
 * Gives further pre-configuration of annotations immediately after creation.
 */
public interface AnnotationCustomizer {

  /**
   * Customizes an {@link Annotation} dynamically
   * 
   * @param annotation
   */
  public void customize(Annotation annotation);
}
