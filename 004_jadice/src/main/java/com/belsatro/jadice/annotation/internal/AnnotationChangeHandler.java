package com.belsatro.jadice.annotation.internal;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent;

import java.util.EventListener;

/**
 * Listener for annotation changes. changedAnnotation is null when all annotations are reported, so
 * implementations must handle null before comparing it with expectedAnnotation.
 */
public interface AnnotationChangeHandler extends EventListener {
  /**
   * This method is called when an annotation has been changed.
   * 
   * @param expectedAnnotation
   *          the annotation expected to match the given scenario.
   * @param changedAnnotation
   *          the annotation changed by an event. or <code>null</code> if all annotations are reported.
   * @param eventType
   *          the type of the event.
   * @param oldValue
   *          the old property value or <code>null</code>
   * @param newValue
   *          the new property value or <code>null</code>
   */
  void handleAnnotationChange(Annotation expectedAnnotation, Annotation changedAnnotation,
      AnnotationPageSegmentEvent.EventType eventType, Object oldValue, Object newValue);

}
