/*
 * Handles stamp annotations, reusing the text wrangler's editing and adding a single rotation
 * handle. Dragging that handle creates an ActionDragHandleStamp, which derives a rotation from the
 * pointer's offset to the stamp centre. Hit testing uses the outline of the stamp as rendered.
 * Creation uses a CreateAnnotationGesture, and the adjust mode is NONE, which skips fitting the
 * bounds to the text.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.StampAnnotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.internal.tool.Handles;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;

import java.awt.Cursor;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;

/**
 * Wrangler class for
 * {@link com.belsatro.jadice.annotation.StampAnnotation}s.
 */
public class DefaultStampAnnotationWrangler extends DefaultTextAnnotationWrangler {

  /**
   * Gesture class to control the actions while the user drags around the
   * rotation handle of an annotation.
   */
  private static class ActionDragHandleStamp extends DragHandleGesture {

    private final StampAnnotation annotation;

    public ActionDragHandleStamp(StampAnnotation annotation, Handle handle) {
      super(handle);
      this.annotation = annotation;
    }

    @Override
    public void handle(MouseEditEvent e) {

      if (!e.hasPageContext()) {
        return;
      }

      Point2D p = e.getConstrainedDocumentPoint();

      // The bounds come from the renderer's annotation to render rather than from the stored
      // annotation.
      StampAnnotation annotationToRender = AnnotationPageSegment.getAnnotationRenderer(this.annotation).getAnnotationToRender();

      // get the dimension of AnnotationBBox, irrespective of
      // rotation-BoundingBox
      Rectangle2D boundRectangle = annotationToRender.getBounds();

      // calculate degrees
      int degrees = (int) (boundRectangle.getX() + boundRectangle.getWidth() / 2 - p.getX() + boundRectangle.getY() + boundRectangle.getHeight()
          / 2 - p.getY())
          / 100 % 360;
      // The expression above truncates the summed x and y offsets of the bounds centre from the
      // pointer, then divides by 100 in integer arithmetic and reduces modulo 360, so the rotation
      // moves one degree per 100 units. Example: centre (200,200) and pointer (50,50) give 300, so
      // 3 degrees. Pointer (300,300) gives -2, because Java's remainder keeps the sign, and this
      // line lifts it to 358.
      if (degrees < 0) {
        degrees += 360;
      }

      boolean useCenterAsOrigin = annotation.isUseCenterAsOrigin();
      boolean doFire = annotation.isDoFireAnnotationEvents();

      // rotate around the center, then restore the previous origin setting
      // without firing events for the origin changes
      annotation.setDoFireAnnotationEvents(false);
      annotation.setUseCenterAsOrigin(true);
      annotation.setDoFireAnnotationEvents(doFire);

      // Only this change runs with the caller's event setting, so listeners see the rotation but
      // not the temporary origin switch around it.
      annotation.setRotation(degrees);

      annotation.setDoFireAnnotationEvents(false);
      annotation.setUseCenterAsOrigin(useCenterAsOrigin);
      annotation.setDoFireAnnotationEvents(doFire);
    }
  }

  @Override
  public Gesture createDragHandleGesture(Annotation annotation, EditEvent e, Handle handle) {
    return new ActionDragHandleStamp((verifyAndCast(annotation, StampAnnotation.class)), handle);
  }

  @Override
  public Gesture createCreateAnnotationGesture(AnnotationTool tool, Page page, Annotation annotation, MouseEditEvent e) {
    return new CreateAnnotationGesture(tool, page, annotation, e.getConstrainedDocumentPoint());
  }

  @Override
  public boolean isSelectionPoint(Annotation annotation, Point2D pt, int tolerance, boolean rotationEnabled, int renderMode) {
    // The hit test uses the rendered stamp's path. Transforming it with an identity
    // AffineTransform yields a Shape at the same place, and the filled flag is passed on to
    // detectSelection.
    StampAnnotation stmp = (StampAnnotation) AnnotationPageSegment.getAnnotationRenderer(annotation).getAnnotationToRender();
    GeneralPath gp = new GeneralPath();
    gp.append(stmp.getPathIterator(), false);
    return detectSelection(gp.createTransformedShape(new AffineTransform()), pt, tolerance, stmp.isFilled());
  }

  @Override
  public Handle[] getHandles(Annotation annotation, RenderControls renderControls) {

    // At most one handle, index 0 at the centre of the bounding box, is offered, and none when
    // rotation is off or the user may not change the stamp. The cast assumes a StampAnnotation.
    if (!((StampAnnotation) annotation).isAllowRotation() || !Permission.isChangeAllowed(annotation)) {
      return EMPTY_HANDLE;
    }

    Rectangle2D r = Handles.getAnnotationBoundingBox(annotation);
    return new Handle[] { new Handle(r.getCenterX(), r.getCenterY(), 0, Handle.Type.ROTATION, (Cursor) UIManager
        .get("Jadice.cursors.cursor.rotate")) };
  }

  @Override
  public CreationAdjustMode getAdjustMode() {
    // With NONE, the closing text editor in DefaultTextAnnotationWrangler skips the bounds fit for
    // new annotations, and only the renderer's own adjust mode applies.
    return CreationAdjustMode.NONE;
  }
}
