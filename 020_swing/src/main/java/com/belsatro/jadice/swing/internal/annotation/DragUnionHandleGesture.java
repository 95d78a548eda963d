/*
 * Resizes a multi-annotation selection by dragging one of eight handles on the selection's union
 * rectangle. The constructor records the union and each annotation's bounds. Each event computes
 * the new layout from these initial values rather than from the previous event, so errors don't
 * build up and a drag back restores the layout. The moved handle gives a new union rectangle,
 * which becomes a scale-and-translate transform applied to every annotation's initial bounds.
 */
package com.belsatro.jadice.swing.internal.annotation;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.internal.tool.Handles;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.util.base.AffineTransforms;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Gesture} to drag a {@link Handle} of the union (Handles.getUnionBounds)
 * of multiple annotations.
 * 
 */
public class DragUnionHandleGesture extends Gesture {

  private final Collection<Annotation> selection;

  private final Handle handle;
  
  private final Rectangle2D initialBounds;
  
  /**
   * Initial bounds per annotation, looked up in dragHandle for each selection member.
   */
  private final Map<Annotation, Rectangle2D> initialAnnotationBounds;

  public DragUnionHandleGesture(Collection<Annotation> selection, Handle handle) {
    this.selection = selection;
    this.handle = handle;
    this.initialBounds = Handles.getUnionBounds(selection);
    this.initialAnnotationBounds = new HashMap<Annotation, Rectangle2D>(selection.size());
    
    for(final Annotation a : selection) {
      initialAnnotationBounds.put(a, a.getBounds().getBounds2D());
    }
  }

  @Override
  public void handle(MouseEditEvent mouseEdit) {
    dragHandle(mouseEdit.getConstrainedDocumentPoint(), handle.getIndex());
  }

  private final void dragHandle(Point2D p, int handleIndex) {
      // Starts from the initial union on every event, so the result depends only on the original
      // bounds and the current point.
      Rectangle2D r = initialBounds.getBounds2D();
      // Handles run clockwise from north-west (0) to west (7); an index outside 0 to 7 leaves r
      // unchanged, and the transform below becomes the identity.
      switch (handleIndex) {
      case 0: // north-west
        // An edge moves only while the point stays beyond the opposite edge, so the rectangle
        // never flips or collapses; for example, x 100 and width 200 dragged west to 120 give x
        // 120 and width 180, while a drag to 320 changes nothing.
        if (p.getX() < r.getX() + r.getWidth()) {
          // The width is computed from the right edge before X moves, so the right edge stays
          // fixed.
          Handles.setRectangle2D_Width(r, r.getX() + r.getWidth() - p.getX());
          Handles.setRectangle2D_X(r, p.getX());
        }
        if (p.getY() < r.getY() + r.getHeight()) {
          Handles.setRectangle2D_Height(r, r.getY() + r.getHeight() - p.getY());
          Handles.setRectangle2D_Y(r, p.getY());
        }
        break;
      case 1: // north
        if (p.getY() < r.getY() + r.getHeight()) {
          Handles.setRectangle2D_Height(r, r.getY() + r.getHeight() - p.getY());
          Handles.setRectangle2D_Y(r, p.getY());
        }
        break;
      case 2: // north-east
        if (p.getX() > r.getX()) {
          Handles.setRectangle2D_Width(r, p.getX() - r.getX());
        }
        if (p.getY() < r.getY() + r.getHeight()) {
          Handles.setRectangle2D_Height(r, r.getY() + r.getHeight() - p.getY());
          Handles.setRectangle2D_Y(r, p.getY());
        }
        break;
      case 3: // east
        if (p.getX() > r.getX()) {
          Handles.setRectangle2D_Width(r, p.getX() - r.getX());
        }
        break;
      case 4: // south-east
        if (p.getX() > r.getX()) {
          Handles.setRectangle2D_Width(r, p.getX() - r.getX());
        }
        if (p.getY() > r.getY()) {
          Handles.setRectangle2D_Height(r, p.getY() - r.getY());
        }
        break;
      case 5: // south
        if (p.getY() > r.getY()) {
          Handles.setRectangle2D_Height(r, p.getY() - r.getY());
        }
        break;
      case 6: // south-west
        if (p.getX() < r.getX() + r.getWidth()) {
          Handles.setRectangle2D_Width(r, r.getX() + r.getWidth() - p.getX());
          Handles.setRectangle2D_X(r, p.getX());
        }
        if (p.getY() > r.getY()) {
          Handles.setRectangle2D_Height(r, p.getY() - r.getY());
        }
        break;
      case 7: // west
        if (p.getX() < r.getX() + r.getWidth()) {
          Handles.setRectangle2D_Width(r, r.getX() + r.getWidth() - p.getX());
          Handles.setRectangle2D_X(r, p.getX());
        }
        break;
      }
      
      // Maps each point p to r.min + s·(p − initial.min); with an initial union at x 100 and width
      // 200 and a new one at x 120 and width 180, s is 0.9 and an annotation at x 200 moves to
      // 210.
      final AffineTransform trans = new AffineTransform();
      
      // step 1. translate to origin
      trans.translate(r.getMinX(), r.getMinY());
      
      // step 2. scale according to the new scale factor
      trans.scale(initialBounds.getWidth() > 0 ? r.getWidth() / initialBounds.getWidth() : 1,
          initialBounds.getHeight() > 0 ? r.getHeight() / initialBounds.getHeight() : 1);
      
      // step 3. inverse step 1.
      trans.translate(-initialBounds.getMinX(), -initialBounds.getMinY());
      
      // step 4. apply
      for(final Annotation a : selection) {
        // r is reused here for each annotation's transformed bounds; the new union is no longer
        // needed.
        r = AffineTransforms.createTransformedBounds2D(trans, initialAnnotationBounds.get(a));
        a.setLocation(r.getMinX(), r.getMinY());
        
        // Every selected annotation must be a ShapeBasedAnnotation for this cast; one that
        // disallows resizing or is iconified is only moved and keeps its size.
        if(((ShapeBasedAnnotation)a).isAllowResize() && !((ShapeBasedAnnotation)a).isIconified()) { 
          a.setSize(r.getWidth(), r.getHeight());
        }
      }
    }
  }
