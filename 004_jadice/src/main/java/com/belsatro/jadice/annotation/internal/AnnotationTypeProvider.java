/*
 * Single-method source of annotation types, read by EmbeddedAnnotationPageSegment to build its
 * type list.
 */
package com.belsatro.jadice.annotation.internal;

import com.belsatro.jadice.annotation.profiles.AnnotationType;

import java.util.Collection;

public interface AnnotationTypeProvider {
  Collection<AnnotationType> getAnnotationTypes();
}
