/*
 * Creates and edits two-point line annotations while keeping their length at or above a minimum.
 * The minimum is stored in document units and is set through the current unit. The creation
 * gesture and the endpoint drag gesture both pass each dragged point through ensureMinimumLength,
 * which moves the point in place before it is written to the line. getHandles exposes one handle
 * per endpoint, with indices 0 and 1 that the drag gesture maps to P1 and P2.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.LineAnnotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Unit;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * The wrangler for Line annotations
 *
 */
public class LineAnnotationWrangler extends ShapeBasedAnnotationWrangler {

    // The min length of a Line used during the creation, in document units.
    public static final float MINIMUM_LINE_LENGTH = 1417.3229F;

    /**
     * Stored in document units and used directly as a document-space distance in
     * ensureMinimumLength.
     */
    protected float minimumLineLength = MINIMUM_LINE_LENGTH;
    protected Unit unit = Unit.Millimeter;

    /**
     * @return the unit
     */
    public Unit getUnit() {
        return unit;
    }

    /**
     * @param newUnit the unit to set
     */
    public void setUnit(Unit newUnit) {
        // Only an actual change of unit rewrites the length. The stored value goes through
        // convertTo with the old unit and then convertFrom with the new one. The unit field is
        // updated last because the first call still needs the old unit.
        if (unit != newUnit) {
            float value = Unit.JadiceDocumentUnit.convertTo(unit, minimumLineLength);
            minimumLineLength = Unit.JadiceDocumentUnit.convertFrom(newUnit, value);
            unit = newUnit;
        }
    }

    /**
     * @return the minLineLength
     */
    public float getMinimumLineLength() {
        return minimumLineLength;
    }

    /**
     * @param minLineLength in the current unit
     */
    public void setMinimumLineLength(float minLineLength) {
        // The argument is read in the current unit and stored after convertFrom turns it into
        // document units.
        this.minimumLineLength = Unit.JadiceDocumentUnit.convertFrom(this.unit, minLineLength);
    }

    private class CreateLineGesture extends CreateAnnotationGesture {

        private final LineAnnotation annotation;

        public CreateLineGesture(AnnotationTool tool, Page page, LineAnnotation annotation, Point2D p) {
            super(tool, page, annotation, p);
            this.annotation = annotation;
            // Places P2 one minimum length to the right of the press point, so a single-click
            // creation already leaves a horizontal line of that length.
            this.annotation.setP2(p.getX() + getMinimumLineLength(), p.getY());
        }

        @Override
        public void handle(MouseEditEvent event) {
            if (!event.hasPageContext() || event.getID() != MouseEvent.MOUSE_DRAGGED) {
                return;
            }

            Point2D currentPoint = event.getConstrainedDocumentPoint();
            Point2D oldPoint = annotation.getP1();

            // P1 is the anchor; currentPoint may be moved in place before it becomes P2.
            ensureMinimumLength(currentPoint, oldPoint);

            annotation.setP2(currentPoint);
        }

        @Override
        public boolean shallFinish(EditEvent event) {
            if (creationMode == CreationMode.SINGLE_CLICK) {
                return true;
            } else {
                return super.shallFinish(event);
            }
        }
    }

    protected class DragHandleLineGesture extends DragHandleGesture {

        private final LineAnnotation annotation;

        public DragHandleLineGesture(LineAnnotation annotation, Handle handle) {
            super(handle);
            this.annotation = annotation;
        }

        @Override
        public void handle(MouseEditEvent event) {

            if (!event.hasPageContext()) {
                return;
            }

            Point2D point = event.getConstrainedDocumentPoint();

            // Index 0 moves P1 against P2 and index 1 moves P2 against P1, matching the indices
            // from getHandles; any other index is ignored.
            switch (handle.getIndex()) {

                case 0:
                    ensureMinimumLength(point, annotation.getP2());
                    annotation.setP1(point);
                    break;

                case 1:
                    ensureMinimumLength(point, annotation.getP1());
                    annotation.setP2(point);
                    break;
            }
        }
    }

    @Override
    public Gesture createDragHandleGesture(Annotation annotation, EditEvent event, Handle handle) {
        return new DragHandleLineGesture(verifyAndCast(annotation, LineAnnotation.class), handle);
    }

    @Override
    public Gesture createCreateAnnotationGesture(AnnotationTool tool, Page page, Annotation a, MouseEditEvent event) {
        return new CreateLineGesture(tool, page, verifyAndCast(a, LineAnnotation.class),
                event.getConstrainedDocumentPoint());
    }

    @Override
    public Handle[] getHandles(Annotation annotation, RenderControls controls) {
        // Without change permission the line has no handles. Otherwise getPoints must return at
        // least two points.
        if (!Permission.isChangeAllowed(annotation)) {
            return EMPTY_HANDLE;
        }
        Point2D[] p = verifyAndCast(annotation, LineAnnotation.class).getPoints();
        return new Handle[] {
                new Handle(p[0].getX(), p[0].getY(), 0, Handle.Type.PRIMARY, 12),
                new Handle(p[1].getX(), p[1].getY(), 1,  Handle.Type.PRIMARY, 12),
        };
    }

    /**
     * Makes sure that the new Point dragged is at least so far from the anchor Point that a Line connecting the two
     * points has at least the minimum line length.
     */
    protected void ensureMinimumLength(Point2D dragPoint, Point2D anchor) {
        // Mutates dragPoint in place. A zero distance shifts it by the minimum on both axes, which
        // gives a length of the minimum times the square root of two. Otherwise the vector from
        // the anchor is scaled to exactly the minimum: for anchor (0,0), drag (3,4) and minimum
        // 10, the distance is 5, the factor is 2 and the result is (6,8).
        double distance = anchor.distance(dragPoint);

        if (distance < getMinimumLineLength()) {

            if (distance <= 0) {
                // If the length is zero, we choose an arbitrary direction
                dragPoint.setLocation(
                        dragPoint.getX() + getMinimumLineLength(),
                        dragPoint.getY() + getMinimumLineLength());

            } else {
                // If the length is bigger than zero we just set the length of the new vector to
                // the minimum line length by a factor
                double factor = Math.abs(getMinimumLineLength()/distance);

                dragPoint.setLocation(
                        anchor.getX() + (dragPoint.getX() - anchor.getX()) * factor,
                        anchor.getY() + (dragPoint.getY() - anchor.getY()) * factor);
            }
        }
    }

}
