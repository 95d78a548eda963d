package com.belsatro.jadice.annotation.profiles;

import java.util.List;

/**
 * An AnnotationPropertyEditor allows to provide some {@link AnnotationPropertySnapIn}s
 * for the {@link PropertyProfile} of a {@link PropertyEditor}
 * 
 * @param <T>
 *          The type of the PropertyEditors value
 */
public interface AnnotationPropertyEditor<T, C, E>
{
  /**
   * Returns the snap-ins to offer in a context toolbar while the given property is being edited.
   */
  List<? extends C> createContextToolbarSnapIns(
      final E anEditingContext, final PropertyProfile<T> aProperty );
}
