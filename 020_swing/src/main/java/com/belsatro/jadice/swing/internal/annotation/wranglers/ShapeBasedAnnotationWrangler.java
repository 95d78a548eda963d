package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * An annotation wrangler base class that is able to handle shape based annotations.
 */
public abstract class ShapeBasedAnnotationWrangler extends SwingAnnotationWrangler {

  /**
   * Controls the way annotations are created.
   */
  public enum CreationMode {
    /**
     * finish the drawing process when pressing the escape key or by double clicking
     */
    DEFAULT,
    /**
     * finish the drawing process directly after the mouse button has been pressed by a single click.
     */
    SINGLE_CLICK
  }

  /**
   * Read by the create gestures in shallFinish.
   */
  protected CreationMode creationMode = CreationMode.DEFAULT;


  @Override
  public boolean isSelectionPoint(Annotation annotation, Point2D p, int radius, boolean withHandles, int actionMask) {
    // withHandles and actionMask do not affect the result; the int radius is passed on as a float.
    final ShapeBasedAnnotation a = verifyAndCast(annotation, ShapeBasedAnnotation.class);

    return detectSelection(a.getShape(), p, radius, a.isFilled());
  }

  /**
   * Detect whether the given point is a selection point
   */
  protected boolean detectSelection(Shape shape, Point2D p, float radius, boolean isFilled) {
    // A filled shape is hit anywhere inside; an unfilled one only near its outline.
    if (isFilled && shape.contains(p)) {
      return true;
    }

    // Six slots as currentSegment expects; the flattened path holds only straight segments.
    double[] point = new double[6];
    double[] start = new double[2];
    double[] lastPoint = new double[2];

    for (PathIterator it = shape.getPathIterator(null, radius / 2); !it.isDone(); it.next()) {
      final int segment = it.currentSegment(point);
      switch (segment) {
      case PathIterator.SEG_CLOSE:
        // a close segment carries no coordinates, so the closing line runs from the last point
        if (distPointToSegment(p, start, lastPoint) < radius) {
          return true;
        }
        lastPoint[0] = start[0];
        lastPoint[1] = start[1];
        break;
      case PathIterator.SEG_LINETO:
        // The test is strict: a point exactly radius away does not count as a hit.
        if (distPointToSegment(p, lastPoint, point) < radius) {
          return true;
        }
        lastPoint[0] = point[0];
        lastPoint[1] = point[1];
        break;
      case PathIterator.SEG_MOVETO:
        lastPoint[0] = start[0] = point[0];
        lastPoint[1] = start[1] = point[1];
        break;
      }
    }

    return false;
  }

  /**
   * Projects p onto segment e1-e2: normVector1 is the dot product, normVector2 the squared length,
   * their ratio the position along the segment. For e1 (0,0), e2 (10,0), p (4,3): 40/100 = 0.4,
   * foot (4,0), distance 3.
   */
  private double distPointToSegment(Point2D p, double[] e1, double[] e2) {
    double dist = 0;

    final double x = p.getX();
    final double y = p.getY();

    double normVector1 = (x - e1[0]) * (e2[0] - e1[0]) + (y - e1[1]) * (e2[1] - e1[1]);

    // Also covers a zero-length segment, where normVector1 is 0, so the division below is never
    // reached with a zero length.
    if (normVector1 <= 0) {
      dist = p.distance(e1[0], e1[1]);
    } else {

      double normVector2 = (e2[0] - e1[0]) * (e2[0] - e1[0]) + (e2[1] - e1[1]) * (e2[1] - e1[1]);
      // A ratio of at least 1 makes e2 the nearest point, e.g. p (12,1) gives about 2.24.
      if (normVector2 <= normVector1) {
        dist = p.distance(e2[0], e2[1]);
      } else {

        dist = p.distance(e1[0] + (normVector1 / normVector2) * (e2[0] - e1[0]),
            e1[1] + (normVector1 / normVector2) * (e2[1] - e1[1]));
      }
    }

    return dist;
  }

  public CreationMode getCreationMode() {
    return creationMode;
  }

  public void setCreationMode(CreationMode creationMode) {
    this.creationMode = creationMode;
  }
}
