/*
 * Handles image annotations with the inherited handles and a hit test that counts only points
 * inside the shape.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.internal.tool.Handle;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * The wrangler responsible for image annotations.
 *
 */
public class ImageAnnotationWrangler extends RectangleAnnotationWrangler {

    @Override
    public Handle[] getHandles(Annotation annotation, RenderControls controls) {
        return super.getHandles(annotation, controls);
    }

    @Override
    protected boolean detectSelection(Shape shape, Point2D point, float tolerance, boolean filled) {
        // Tolerance and the fill flag are ignored, so a point just outside the image edge never
        // selects it.
        return shape.contains(point);
    }
}
