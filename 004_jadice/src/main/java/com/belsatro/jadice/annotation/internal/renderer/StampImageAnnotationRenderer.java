/*
 * Renders an image stamp as the base class's background and border, with the annotation's image
 * scaled into its bounds, all rotated about the center of the shape's integer bounds.
 * updateRendering always draws this full structure and never checks whether the annotation is
 * iconified. createImage is the overridable hook that supplies the image element.
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.ImageAnnotation;
import com.belsatro.jadice.annotation.StampImageAnnotation;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class StampImageAnnotationRenderer extends ShapeBasedAnnotationRenderer<StampImageAnnotation> {
    @Override
    protected void updateRendering() {
        add(getShapeRenderStructure());
        addDebugOutline();
    }

    @Override
    protected Container getShapeRenderStructure() {
        final StampImageAnnotation annotation = getAnnotationToRender();
        final Container root = new Container();

        Rectangle bounds = annotation.getShape().getBounds();
        AffineTransform transform = new AffineTransform();
        // getBounds() returns an enclosing int Rectangle, so the pivot is the center of that
        // rectangle rather than of the exact shape.
        transform.rotate(-annotation.getRotation() * Math.PI / 180d, bounds.getCenterX(), bounds.getCenterY());
        root.setTransformation(transform);

        // background + border
        root.add(super.getShapeRenderStructure());
        // Added after background and border, the image comes last in the container.
        root.add(getImageStructure());

        return root;
    }

    private RenderElement getImageStructure() {
        ImageAnnotation annotation = getAnnotationToRender();
        Container root = new Container();

        Rectangle bounds = annotation.getShape().getBounds();
        RenderElement image = createImage();
        // A null image leaves this container empty, so only fill and border show.
        if (image != null) {
            AffineTransform transform = AffineTransform.getTranslateInstance(bounds.x, bounds.y);
            // Stretches the image box to the bounds separately on each axis: a 50 by 50 image in
            // 200 by 100 bounds is scaled by 4 and 2 and placed at the bounds' top-left.
            transform.scale(bounds.width / image.getBoundingBox().getWidth(), bounds.height / image.getBoundingBox().getHeight());
            root.setTransformation(transform);
            root.add(image);
        }

        return root;
    }

    protected RenderElement createImage() {
        return AnnotationRendererUtils.createImageRendering(getAnnotationToRender());
    }
}
