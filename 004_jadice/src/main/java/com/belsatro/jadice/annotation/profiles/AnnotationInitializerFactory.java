package com.belsatro.jadice.annotation.profiles;

import com.belsatro.jadice.annotation.AnnotationInitializer;

/**
 * Simply bundling the {@link AnnotationInitializer} with the {@link ToolkitBasedFactory}.
 */
public class AnnotationInitializerFactory extends ToolkitBasedFactory<AnnotationInitializer>
{
  /**
   * Creates a new instance of the annotation initializer.
   * 
   * @return the new annotation initializer.
   */
  public AnnotationInitializer getAnnotationInitializer ( )
  {
    // Delegates to create() of ToolkitBasedFactory, which decides how each initializer is
    // obtained.
    return create ( );
  }
}
