package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

/**
 * The wrangler responsible for Iconified text annotations.
 */
public class IconifiedTextAnnotationWrangler extends DefaultTextAnnotationWrangler {

    /**
     * The gesture used to create iconified text annotations.
     */
    public class CreateIconifiedTextAnnotationGesture extends CreateAnnotationGesture {
        /**
         * Creates a new instance.
         * 
         * @param tool
         *              The associated tool.
         * @param page
         *              The page to which the text is attached.
         * @param annotation
         *              The iconified annotation.
         * @param initialPoint
         *              The initial point.
         */
        protected CreateIconifiedTextAnnotationGesture(AnnotationTool tool, Page page, Annotation annotation,
                                                       Point2D initialPoint) {
            super(tool, page, annotation, initialPoint);
        }
    }

    @Override
    public Gesture createDragHandleGesture(Annotation annotation, EditEvent e, Handle selectedHandle) {
        // Iconified annotations have no resize, so dragging a handle starts no gesture.
        return null;
    }


    @Override
    public Gesture createCreateAnnotationGesture(AnnotationTool annotationTool, final Page page,
                                                 Annotation annotation, final MouseEditEvent mee) {

        return new CreateIconifiedTextAnnotationGesture(annotationTool, page, annotation,
            mee.getConstrainedDocumentPoint()) {

            // Order matters here. First the icon size and the iconified flag are set, then the
            // icon is moved inside the rendered page, and only after that is the creation finished
            // and editing scheduled.
            @Override
            public void finish(boolean successful) {
                // Set size to default of iconified size. We assume the annotation is anchored on the top left corner.
                Dimension2D maxSize = new Dimension(iconifiedWidth * 72, iconifiedHeight * 72);
                // The configured sizes are multiplied by 72, so the default 50 x 50 becomes 3600 x
                // 3600.
                getAnnotation().setSize(maxSize.getWidth(), maxSize.getHeight());

                // make it iconified
                ((TextAnnotation)getAnnotation()).setIconified(true);

                Rectangle2D annotationBounds = getAnnotation().getBounds();
                // The bounds are taken into render coordinates so they can be compared with the
                // rendered page bounds, which are in pixels.
                Rectangle2D iconifiedAnnotationBounds = mee
                    .getPageRenderControls()
                    .getBaseRenderSettings()
                    .getAffineTransform(page.getSize())
                    .createTransformedShape(annotationBounds)
                    .getBounds2D();

                // Move the annotation if it goes outside the render port

                double docUnitsAnPixel = 72 * 100 / GraphicsEnvironment.getScreenResolution();

                // If the right edge passes the rendered page width, x is set so the icon ends at
                // the page edge. The pixel value is converted back with docUnitsAnPixel and
                // 1/zoom. Example: width 800, icon 50 px wide, 96 dpi, zoom 1 gives x = 750 * 75 =
                // 56250.
                if (iconifiedAnnotationBounds.getX() + iconifiedAnnotationBounds.getWidth() >
                    mee.getRenderedPageBounds().width) {

                    getAnnotation().setLocation(
                        (mee.getRenderedPageBounds().width - iconifiedAnnotationBounds.getWidth()) * docUnitsAnPixel *
                        (1f / mee.getPageRenderControls().getBaseRenderSettings().getZoom()),
                        getAnnotation().getBounds().getY());
                }

                // The bottom edge is clamped in the same way; y is converted exactly as x is
                // above.
                if (iconifiedAnnotationBounds.getY() + iconifiedAnnotationBounds.getHeight() >
                    mee.getRenderedPageBounds().height) {

                    getAnnotation().setLocation(
                        getAnnotation().getBounds().getX(),
                        (mee.getRenderedPageBounds().height - iconifiedAnnotationBounds.getHeight()) * docUnitsAnPixel *
                        (1f / mee.getPageRenderControls().getBaseRenderSettings().getZoom()));
                }

                // The creation is finished before editing is queued. invokeLater runs startEditing
                // only after the current event handling has returned, and only for a successful
                // creation.
                super.finish(successful);
                if (successful) {
                    // Editing is started on the event thread once this creation gesture has finished.
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            @Override
                            public void run() {
                                startEditing(
                                    (TextAnnotation)getAnnotation(), 
                                    page, 
                                    mee.getRenderedPageBounds(),
                                    mee.getPageRenderControls(),
                                    annotationTool.getEditor());
                            }
                        });
                }
            }
        };
    }

    /**
     * Returns an empty handle, because in iconified mode there should be no resize available.
     */
    @Override
    public Handle[] getHandles(Annotation annotation, RenderControls controls) {
        return EMPTY_HANDLE;
    }

    // The width and height of the iconified Text
    private int iconifiedWidth = 50;
    private int iconifiedHeight = 50;

    /**
     * Returns the width of the iconified text annotation in points.
     * 
     * @return The width of this text annotation.
     */
    public int getIconifiedWidth() {
        return iconifiedWidth;
    }

    /**
     * Specifies the width of this text annotation when in its iconified state.
     * 
     * @param iconifiedWidth
     *              The width in points.
     */
    public void setIconifiedWidth(int iconifiedWidth) {
        this.iconifiedWidth = iconifiedWidth;
    }

    /**
     * Returns the height of the iconified text annotation in points.
     * 
     * @return The height of this text annotation.
     */
    public int getIconifiedHeight() {
        return iconifiedHeight;
    }

    /**
     * Specifies the height of this text annotation when in its iconified state.
     * 
     * @param iconifiedHeight
     *              The height in points.
     */
    public void setIconifiedHeight(int iconifiedHeight) {
        this.iconifiedHeight = iconifiedHeight;
    }

    /**
     * Returns true when the point lies within the logical bounding box of the annotation.
     */
    @Override
    public boolean isSelectionPoint(Annotation annotation, Point2D p, int tolerance, boolean visible,
                                    int annotationIndex) {
        // The renderer's logical bounding box is tested as filled, so a click anywhere inside the
        // icon selects it.
        return detectSelection(AnnotationPageSegment
            .getAnnotationRenderer(verifyAndCast(annotation, ShapeBasedAnnotation.class))
            .getLogicalBoundingBox(), p, tolerance, true);
    }
}
