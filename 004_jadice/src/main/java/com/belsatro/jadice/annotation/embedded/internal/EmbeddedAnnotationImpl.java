/*
 * Takes a detached snapshot of an annotation when constructed: its bounds are cloned, so later
 * changes to the source rectangle don't show here, and its text is copied only from a
 * TextAnnotation, otherwise staying null.
 */
package com.belsatro.jadice.annotation.embedded.internal;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.embedded.EmbeddedAnnotation;

import java.awt.geom.Rectangle2D;

public final class EmbeddedAnnotationImpl implements EmbeddedAnnotation {
  private final Rectangle2D bounds;
  private String text;

  public EmbeddedAnnotationImpl(final Annotation annotation) {
    bounds = (Rectangle2D) annotation.getBounds().clone();

    if (annotation instanceof TextAnnotation) {
      this.text = ((TextAnnotation) annotation).getText();
    }
  }

  public Rectangle2D getBounds() {
    return this.bounds;
  }

  public String getText() {
    return this.text;
  }
}
