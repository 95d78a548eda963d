/*
 * Builds and edits freehand path annotations. A creation gesture appends one document point per
 * mouse drag, optionally capped by maxPoints. On release it gives a single-point path a second
 * point so the path has an extent. countPoints walks the path iterator and serves the cap check,
 * the release handling and the resize decision. Hit testing passes the path shape and its fill
 * flag to detectSelection.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.PathAnnotation;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;

import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Wrangler for Freehand (Polygon) annotations
 *
 */
public class FreehandAnnotationWrangler extends RectangleAnnotationWrangler {

    /**
     * Creation gesture that keeps the typed PathAnnotation so that drag events can append points
     * to it directly.
     */
    private class CreateFreehandGesture extends CreateAnnotationGesture {

        private final PathAnnotation annotation;

        public CreateFreehandGesture(AnnotationTool tool, Page page, PathAnnotation annotation,
                                     Point2D p) {

            super(tool, page, annotation, p);
            this.annotation = annotation;
        }

        @Override
        public void handle(MouseEditEvent event) {

            // Only drags with a page context add points; presses, moves and releases are ignored
            // here.
            if (!event.hasPageContext() || event.getID() != MouseEvent.MOUSE_DRAGGED) {
                return;
            }

            if (!allowAddPoint())
                return;

            Point2D currentPoint = event.getConstrainedDocumentPoint();
            annotation.addPoint(currentPoint);
        }

        /**
         * Reads the enclosing wrangler's maxPoints on every call, so a change takes effect during
         * a gesture. Any value other than -1 is a cap, so 0 or another negative value lets no drag
         * add a point. With maxPoints 5, points are added until countPoints reports 5. The whole
         * path is walked again on each drag.
         */
        private boolean allowAddPoint() {
            if (maxPoints == -1) {
                return true;
            }
            int currentNrOfPoints = countPoints(annotation);
            // Points may be added while the count is below maxPoints. A value of -1 turns
            // the limit off.
            return currentNrOfPoints < maxPoints;
        }

        @Override
        public boolean shallFinish(EditEvent event) {
            // In single-click mode the gesture ends at once. Otherwise a one-point path, left by a
            // press and release with no drag, gets a second point offset from its bounds origin by
            // ptSize on both axes, which gives it a nonzero extent. The decision then passes to
            // the superclass.
            if (creationMode == CreationMode.SINGLE_CLICK) {
                return true;
            } else if (countPoints(annotation) == 1) {
                // Handle a click-and-release without any motion.
                Rectangle2D bounds = annotation.getBounds().getBounds2D();

                // At a screen resolution of 96 this gives 7200 / 96 = 75 document units.
                double ptSize = 72 * 100 / GraphicsEnvironment.getScreenResolution();
                Point2D.Double point = new Point2D.Double(bounds.getX() + ptSize, bounds.getY() + ptSize);
                annotation.addPoint(point);
            }
            return super.shallFinish(event);
        }

    }

    /** The maximum length of the points for the Freehand annotation. -1 means unlimited. */
    private int maxPoints = -1;

    /**
     * Return number of points in the annotation
     *
     * @param annotation the annotation whose path points are counted
     * @return number of points
     */
    public static int countPoints(PathAnnotation annotation) {
        // Counts coordinate pairs per segment: one for move and line, two for quadratic, three for
        // cubic and none for close. A move, two lines and a close give 3.
        int nrOfPoints = 0;
        float[] coordinates = new float[6];
        PathIterator it = annotation.getPathIterator();
        while (!it.isDone()) {
            int segment = it.currentSegment(coordinates);
            it.next();
            switch (segment) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    nrOfPoints++;
                    break;
                case PathIterator.SEG_QUADTO:
                    nrOfPoints += 2;
                    break;
                case PathIterator.SEG_CUBICTO:
                    nrOfPoints += 3;
                    break;
                default:
                    break;
            }
        }
        return nrOfPoints;
    }

    @Override
    public Gesture createDragHandleGesture(Annotation annotation, EditEvent event, Handle handle) {

        // A resizable path with at most one point gets no drag gesture. Other resizable
        // shape-based annotations get a rectangle drag gesture, and non-resizable ones get null.
        if ((annotation instanceof PathAnnotation) &&
            ((ShapeBasedAnnotation)annotation).isAllowResize() &&
            countPoints((PathAnnotation)annotation) <= 1) {

            return null;
        } else {
            if (annotation instanceof ShapeBasedAnnotation && ((ShapeBasedAnnotation)annotation).isAllowResize()) {
                return new DragHandleRectangleGesture(
                    (ShapeBasedAnnotation)verifyAndCast(annotation, PathAnnotation.class),
                    handle);
            } else {
                return null;
            }
        }
    }

    @Override
    public Gesture createCreateAnnotationGesture(AnnotationTool tool, Page page, Annotation a, MouseEditEvent event) {
        return new CreateFreehandGesture(tool, page, verifyAndCast(a, PathAnnotation.class),
                event.getConstrainedDocumentPoint());
    }

    @Override
    public boolean isSelectionPoint(Annotation annotation, Point2D p, int tolerance, boolean visible,
                                    int annotationIndex) {
        // The cast throws ClassCastException unless the annotation is a PathAnnotation.
        PathAnnotation freehandAnnotation = ((PathAnnotation)annotation);
        Shape theShape = freehandAnnotation.getShape();
        return detectSelection(theShape, p, tolerance, freehandAnnotation.isFilled());
    }

    /**
     * @return the max points (-1 for unlimited)
     */
    public int getMaxPoints() {
        return maxPoints;
    }

    /**
     * @param maxPoints maximum number of points for this freehand annotation
     */
    public void setMaxPoints(int maxPoints) {
        this.maxPoints = maxPoints;
    }

}
