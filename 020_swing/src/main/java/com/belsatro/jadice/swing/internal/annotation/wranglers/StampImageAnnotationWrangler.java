/*
 * Lets the user rotate, select and create image stamp annotations in the Swing viewer. When
 * rotation is enabled and changes are permitted, the stamp shows one rotation handle at the centre
 * of its bounding box. Dragging that handle sets a rotation worked out from the pointer's offset
 * to the centre of the rendered stamp, with events held back around the switch of origin.
 * Selection treats the inside of the rendered outline as selectable. New annotations are created
 * with a gesture that adds nothing to CreateAnnotationGesture.
 */
package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.StampImageAnnotation;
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
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;

public class StampImageAnnotationWrangler extends RectangleAnnotationWrangler {

  /**
   * Only forwards to CreateAnnotationGesture and adds no behaviour.
   */
  public class CreateStampImageGesture extends CreateAnnotationGesture {

    protected CreateStampImageGesture(AnnotationTool t, Page p, Annotation annotation, Point2D startPoint) {
      super(t, p, annotation, startPoint);
    }
  }
  
  /**
   * Drag gesture for the rotation handle of one image stamp.
   */
  private static class ActionDragHandleStampImage extends DragHandleGesture {
    private final StampImageAnnotation annotation;

    public ActionDragHandleStampImage(StampImageAnnotation annotation, Handle activeHandle) {
      super(activeHandle);
      this.annotation = annotation;
    }

    @Override
    public void handle(MouseEditEvent e) {

      if (!e.hasPageContext()) {
        return;
      }

      Point2D mousePoint = e.getConstrainedDocumentPoint();

      // determine the current bounds, so that we can get the centre
      StampImageAnnotation renderedAnnotation = AnnotationPageSegment.getAnnotationRenderer(annotation).getAnnotationToRender();

      Rectangle2D bounds = renderedAnnotation.getBounds();

      // The angle is the sum of the x and y offsets from the centre to the pointer, divided by 100
      // and cut toward zero. Example: centre (100,100) and pointer (100,-150) give 250/100 = 2
      // degrees.
      int angle = (int) (((bounds.getX() + bounds.getWidth() / 2 - mousePoint.getX()) + (bounds.getY() + bounds.getHeight() / 2 - mousePoint
          .getY())) / 100)
          % 360;

      // A negative remainder, such as -2, becomes 358, so the angle stays in 0..359.
      if (angle < 0) {
        angle = 360 + angle;
      }
      
      final boolean useCenterAsOriginOrignalValue = annotation.isUseCenterAsOrigin();
      final boolean doFireAnnotationEventsOrignalValue = annotation.isDoFireAnnotationEvents();
      
      // Begin Transaction
      annotation.setDoFireAnnotationEvents(false);
      annotation.setUseCenterAsOrigin(true);
      annotation.setDoFireAnnotationEvents(doFireAnnotationEventsOrignalValue);

      annotation.setRotation(angle);

      // commit
      annotation.setDoFireAnnotationEvents(false);
      // The saved origin mode is restored with events off, then event firing is put back as it
      // was.
      annotation.setUseCenterAsOrigin(useCenterAsOriginOrignalValue);
      annotation.setDoFireAnnotationEvents(doFireAnnotationEventsOrignalValue);
    }    
  }

  @Override
  public Gesture createDragHandleGesture(Annotation a, EditEvent e, Handle activeHandle) {
    // A non-image annotation makes verifyAndCast throw IllegalArgumentException.
    return new ActionDragHandleStampImage(verifyAndCast(a, StampImageAnnotation.class), activeHandle);
  }

  @Override
  public Gesture createCreateAnnotationGesture(AnnotationTool t, Page p, Annotation annotation, MouseEditEvent e) {
    return new CreateStampImageGesture(t, p, annotation, e.getConstrainedDocumentPoint());
  }

  @Override
  public boolean isSelectionPoint(Annotation a, Point2D point, int width, boolean isFixedWidth, int onRotation) {
    // this code is right, however, it should be done by inflating the renderedAnnotation shape
    StampImageAnnotation renderedAnnotation = (StampImageAnnotation) AnnotationPageSegment.getAnnotationRenderer(a).getAnnotationToRender();
    GeneralPath path = new GeneralPath();
    PathIterator pathIterator = renderedAnnotation.getPathIterator();    
    path.append(pathIterator, false);
    Shape transformedPointPath = path.createTransformedShape(new AffineTransform()); 
    // The fill flag is always true, so a point inside the image counts as a hit, not only one near
    // the border.
    return detectSelection(transformedPointPath, point, width, true);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Handle[] getHandles(Annotation annotation, RenderControls rc) {
    
    StampImageAnnotation stampImageAnnotation = (StampImageAnnotation) annotation;
    boolean rotationAllowed = stampImageAnnotation.isAllowRotation();
    
    // Returns the shared empty array when rotation is off or changes are not permitted.
    if (!rotationAllowed || !Permission.isChangeAllowed(annotation)) {
      return EMPTY_HANDLE;
    }
    Rectangle2D rectBounds = Handles.getAnnotationBoundingBox(annotation);

    // One rotation handle at the bounding-box centre, using the rotate cursor from UIManager.
    return new Handle[] { new Handle(rectBounds.getCenterX(), rectBounds.getCenterY(), 0, Handle.Type.ROTATION,
        (Cursor) UIManager.get("Jadice.cursors.cursor.rotate")) };
  }
}
