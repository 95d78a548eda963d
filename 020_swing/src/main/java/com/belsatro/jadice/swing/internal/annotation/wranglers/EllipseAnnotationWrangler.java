package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.EllipseAnnotation;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * The EllipseAnnotationWrangler provides handling for instances of {@link EllipseAnnotation}.
 */
public class EllipseAnnotationWrangler extends RectangleAnnotationWrangler {

    /**
     * Returns true if the given point is the selection point.
     *
     * @param annotation The annotation
     * @param p The requested point
     * @param tolerance The tolerance in units
     * @param visible Is annotation visible
     * @param annotationIndex The zero-based index of the annotation
     * @return True if selected otherwise false
     */
    @Override
    public boolean isSelectionPoint(Annotation annotation, Point2D p, int tolerance, boolean visible,
                                    int annotationIndex) {
        EllipseAnnotation ellipseAnnotation = verifyAndCast(annotation, EllipseAnnotation.class);
        return detectSelection(ellipseAnnotation.getShape(), p, tolerance, ellipseAnnotation.isFilled());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean detectSelection(Shape shape, Point2D point, float tolerance, boolean filled) {
        if (shape instanceof Ellipse2D){
            Ellipse2D ellipse             = (Ellipse2D)shape;
            // The hit zone is a ring of width 2*tolerance around the outline, built from a copy
            // shrunk by tolerance on every side. For a 100x60 ellipse with tolerance 5 the inner
            // ellipse is 90x50.
            Ellipse2D.Double inner        = new Ellipse2D.Double(
                ellipse.getX() + tolerance, ellipse.getY() + tolerance,
                ellipse.getWidth() - (2.0f*tolerance), ellipse.getHeight() - (2.0f*tolerance)
            );
            Area innerArea                = new Area(inner);
            // A filled ellipse is also selected anywhere inside the ring. An unfilled one is
            // selected only on the ring.
            if (filled && innerArea.contains(point)) return true;
            // The outer ellipse is grown by tolerance on every side, so the 100x60 example becomes
            // 110x70.
            Ellipse2D.Double outer        = new Ellipse2D.Double(
                ellipse.getX() - tolerance, ellipse.getY() - tolerance,
                ellipse.getWidth() + (2.0f*tolerance), ellipse.getHeight() + (2.0f*tolerance)
            );
            Area outerArea                = new Area(outer);
            outerArea.subtract(innerArea);
            return outerArea.contains(point);
        } else {
            // Any other shape gets the rectangle selection behaviour.
            return super.detectSelection(shape, point, tolerance, filled);
        }
    }
}
