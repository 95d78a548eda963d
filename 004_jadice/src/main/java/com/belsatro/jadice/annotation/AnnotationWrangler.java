package com.belsatro.jadice.annotation;

import java.awt.geom.Point2D;

/**
 * The <code>AnnotationWrangler</code> is charged to identify handling nodes within annotations.
 * 
 */
public abstract class AnnotationWrangler
{
  /**
   * Abstract and stateless. Each subclass defines how handleSize, direct and zoom affect the hit
   * test.
   */
  public abstract boolean isSelectionPoint (Annotation annotation, Point2D point, int handleSize, boolean direct, int zoom);
}
