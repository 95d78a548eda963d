/*
 * Checks that bringing a loaded annotation, one marked by annotation_initial "true", to the front
 * leaves the segment's deleted annotations empty.
 */
package com.belsatro.jadice.annotation;

import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.annotation.profiles.AnnotationProfile;

import java.util.Collections;

import org.junit.Test;

public class AnnotationPageSegmentTest {

  @Test
  public void loadedAnnotationBroughtToFrontIsNotDeleted() throws Exception {
    final Annotation text = AnnotationProfile.getDefaultProfile().getType("Text").createNewInstance();
    // Marks the annotation as loaded rather than newly created.
    text.getProperties().put("annotation_initial", "true");
    final AnnotationPageSegment segment = new AnnotationPageSegment();
    segment.addAnnotation(text);

    segment.toFront(Collections.singletonList(text));

    assertTrue(segment.getDeletedAnnotations().isEmpty());
  }
}
