/*
 * Creates and resizes rectangle annotations while holding each side to a minimum length. The
 * minimum is stored in document units, and the unit field only decides how setMinimumWidthHeight
 * reads its argument; both gestures read the minimum through getMinimumWidthHeight. The create
 * gesture spans a box between the starting point and each dragged point. The drag gesture moves
 * edges of the current bounds by handle index. getHandles offers rectangle handles only for
 * resizable, non-iconified annotations whose change is permitted.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.RectangleAnnotation;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Unit;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.internal.tool.Handles;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The wrangler handling {@link RectangleAnnotation}s.
 */
public class RectangleAnnotationWrangler extends ShapeBasedAnnotationWrangler {

  /**
   * The minimum width and height of an annotation expressed in a {@link Unit#JadiceDocumentUnit JadiceDocumentUnit}.
   */
  public static final float MINIMUM_WIDTH_HEIGHT = 1417.3229F;

  /**
   * Always held in document units, whatever the unit field says; setUnit and setMinimumWidthHeight
   * convert into it.
   */
  protected float minimumWidthHeight = MINIMUM_WIDTH_HEIGHT;
  /**
   * Only the interpretation unit for setMinimumWidthHeight; it does not change what
   * getMinimumWidthHeight returns.
   */
  protected Unit unit = Unit.Millimeter;

  /**
   * Returns the unit in which the minimum width and height are given.
   *
   * @return the unit
   */
  public Unit getUnit() {
    return unit;
  }

  /**
   * Sets the unit in which the minimum width and height are given.
   *
   * @param unit
   *          the new unit
   */
  public void setUnit(Unit unit) {
    if (this.unit != unit) {
      // The stored minimum is converted out to the old unit, and that number is then read as a
      // value in the new unit, so the figure a caller sees stays the same while its physical
      // length changes.
      float oldMin = Unit.JadiceDocumentUnit.convertTo(this.unit, this.minimumWidthHeight);
      this.minimumWidthHeight = Unit.JadiceDocumentUnit.convertFrom(unit, oldMin);
      this.unit = unit;
    }
  }

  /**
   * Returns the minimum width and height of an annotation expressed in a {@link Unit#JadiceDocumentUnit
   * JadiceDocumentUnit}.
   *
   * @return the minimum width and height
   */
  public float getMinimumWidthHeight() {
    return minimumWidthHeight;
  }

  /**
   * Sets the minimum width and height of an annotation expressed in unit specified by {@link #getUnit()}
   *
   * @param minimumWidthHeight
   *          the minimum width and height
   */
  public void setMinimumWidthHeight(float minimumWidthHeight) {
    // The argument is taken in the current unit and converted, so setUnit must come first if the
    // value is given in another unit.
    this.minimumWidthHeight = Unit.JadiceDocumentUnit.convertFrom(this.unit, minimumWidthHeight);
  }

  /**
   * Resizes an existing annotation by moving the edges that belong to the grabbed handle, with the
   * opposite edge fixed.
   */
  protected class DragHandleRectangleGesture extends DragHandleGesture {
    private final ShapeBasedAnnotation annotation;

    public DragHandleRectangleGesture(ShapeBasedAnnotation annotation, Handle handle) {
      super(handle);
      this.annotation = annotation;
    }

    @Override
    public void handle(MouseEditEvent e) {
      if (!e.hasPageContext())
        return;

      // The bounds rectangle is edited in place by dragHandle and then written back as location
      // and size.
      Rectangle2D bounds = annotation.getShape().getBounds2D();
      dragHandle(bounds, e.getConstrainedDocumentPoint(), handle.getIndex());

      // apply the resized bounding box to the annotation
      annotation.setLocation(bounds.getX(), bounds.getY());
      annotation.setSize(bounds.getWidth(), bounds.getHeight());
    }

    private final void dragHandle(Rectangle2D rectangle, Point2D dragPoint, int handleIndex) {
      double min_x = rectangle.getMinX();
      double min_y = rectangle.getMinY();
      double max_x = rectangle.getMaxX();
      double max_y = rectangle.getMaxY();

      // handle indices run clockwise, starting at the top-left corner
      switch (handleIndex) {
      // Corner cases move two coordinates and edge cases only one; an unknown index leaves the
      // rectangle unchanged.
      case 0:
        min_x = ensureMinimumSize(dragPoint.getX(), max_x, true);
        min_y = ensureMinimumSize(dragPoint.getY(), max_y, true);
        break;
      case 1:
        min_y = ensureMinimumSize(dragPoint.getY(), max_y, true);
        break;
      case 2:
        max_x = ensureMinimumSize(dragPoint.getX(), min_x, false);
        min_y = ensureMinimumSize(dragPoint.getY(), max_y, true);
        break;
      case 3:
        max_x = ensureMinimumSize(dragPoint.getX(), min_x, false);
        break;
      case 4:
        max_x = ensureMinimumSize(dragPoint.getX(), min_x, false);
        max_y = ensureMinimumSize(dragPoint.getY(), min_y, false);
        break;
      case 5:
        max_y = ensureMinimumSize(dragPoint.getY(), min_y, false);
        break;
      case 6:
        min_x = ensureMinimumSize(dragPoint.getX(), max_x, true);
        max_y = ensureMinimumSize(dragPoint.getY(), min_y, false);
        break;
      case 7:
        min_x = ensureMinimumSize(dragPoint.getX(), max_x, true);
        break;
      }

      // Rebuilding from the diagonal lets the caller read back x, y, width and height directly.
      rectangle.setFrameFromDiagonal(min_x, min_y, max_x, max_y);
    }

    /**
     * swap is true when value is the low coordinate and other the fixed high one. Example: fixed
     * edge 100, minimum 10, dragged min_x 95 gives delta 5, so value becomes 90; dragging past the
     * fixed edge gives a negative delta and is clamped the same way, so edges never cross.
     */
    private double ensureMinimumSize(double value, double other, boolean swap) {
      double delta = (swap ? (other - value) : (value - other));

      if (delta < getMinimumWidthHeight()) {
        value = other + (swap ? -1 : 1) * getMinimumWidthHeight();
      }
      return value;
    }
  };

  /**
   * Builds a new rectangle from the press point to the current drag point.
   */
  protected class CreateRectangleGesture extends CreateAnnotationGesture {

    private final RectangleAnnotation annotation;

    public CreateRectangleGesture(AnnotationTool annotationTool, Page page, RectangleAnnotation annotation,
        Point2D documentPoint) {
      super(annotationTool, page, annotation, documentPoint);
      this.annotation = annotation;
      // Enlarges the initial size so the annotation meets the minimum before any drag.
      if (annotation.getBounds().getWidth() < getMinimumWidthHeight()) {
        annotation.setSize(getMinimumWidthHeight(), annotation.getBounds().getHeight());
      }
      if (annotation.getBounds().getHeight() < getMinimumWidthHeight()) {
        annotation.setSize(annotation.getBounds().getWidth(), getMinimumWidthHeight());
      }
    }

    @Override
    public void handle(MouseEditEvent pmee) {
      // Only drags reshape the box; presses and releases leave it alone.
      if (pmee.getID() == MouseEvent.MOUSE_DRAGGED && pmee.hasPageContext()) {
        Point2D p = pmee.getConstrainedDocumentPoint();

        // Adjusts p in place, so the min and max below already see the enlarged point.
        ensureMinimumSize(p, startingPoint);

        // Taking min and max lets the user drag in any direction from the starting point.
        double min_x = Math.min(p.getX(), startingPoint.getX());
        double min_y = Math.min(p.getY(), startingPoint.getY());

        double max_x = Math.max(p.getX(), startingPoint.getX());
        double max_y = Math.max(p.getY(), startingPoint.getY());

        annotation.setLocation(min_x, min_y);
        annotation.setSize(max_x - min_x, max_y - min_y);
      }
    }

    /**
     * If the width/height of the bounding box for the point <code>p</code> and <code>startingPoint</code> are below
     * the allowed minimum width/height, then the point <code>p</code> is updated to fulfill the minimum requirement.
     * It is adjusted by the offset (0, getMinimumWidthHeight()) resp. (getMinimumWidthHeight(), 0).
     */
    void ensureMinimumSize(Point2D p, Point2D start) {
      double diffX = Math.abs(p.getX() - start.getX());
      if (diffX < getMinimumWidthHeight()) {
        // Example: start x 100, p x 97, minimum 10 gives diff 3, so p x becomes 90; when p x
        // equals the start it moves to the positive side, 110.
        p.setLocation(start.getX() + getMinimumWidthHeight() * (p.getX() < start.getX() ? -1 : 1), p.getY());
      }
      double diffY = Math.abs(p.getY() - start.getY());
      if (diffY < getMinimumWidthHeight()) {
        p.setLocation(p.getX(), start.getY() + getMinimumWidthHeight() * (p.getY() < start.getY() ? -1 : 1));
      }
    }

    @Override
    public boolean shallFinish(EditEvent e) {
      // In single-click mode the gesture ends on the first event it is asked about.
      if (creationMode == CreationMode.SINGLE_CLICK) {
        return true;
      }

      return super.shallFinish(e);
    }
  };

  @Override
  public Handle[] getHandles(Annotation annotation, RenderControls rc) {
    // The cast to ShapeBasedAnnotation happens before any type check, so a different annotation
    // type fails here rather than falling through to super.
    if (((ShapeBasedAnnotation) annotation).isAllowResize() && !((ShapeBasedAnnotation) annotation).isIconified()
        && Permission.isChangeAllowed(annotation)) {
      return Handles.getHandlesForRectangleSelection(Handles.getAnnotationBoundingBox(annotation), rc);
    }

    return super.getHandles(annotation, rc);
  }

  @Override
  public Gesture createDragHandleGesture(Annotation annotation, EditEvent e, Handle associatedHandle) {
    // verifyAndCast demands a RectangleAnnotation even though the gesture only needs a shape-based
    // one.
    return new DragHandleRectangleGesture((ShapeBasedAnnotation) verifyAndCast(annotation, RectangleAnnotation.class),
        associatedHandle);
  }

  @Override
  public Gesture createCreateAnnotationGesture(AnnotationTool annotationTool, Page page, Annotation currentAnnotation,
      MouseEditEvent pmee) {

    // The gesture starts from the constrained document point of the triggering event.
    RectangleAnnotation annotation = verifyAndCast(currentAnnotation, RectangleAnnotation.class);

    CreateRectangleGesture gesture = new CreateRectangleGesture(annotationTool, page, annotation,
        pmee.getConstrainedDocumentPoint());

    return gesture;
  }
}
