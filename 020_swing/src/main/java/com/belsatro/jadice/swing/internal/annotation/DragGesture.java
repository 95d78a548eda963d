/*
 * Moves the selected annotations by the mouse delta since the previous event, in document
 * coordinates. The delta is clamped so the union of the selection stays on the page. The reference
 * point advances after each event, so deltas are never counted twice.
 */
package com.belsatro.jadice.swing.internal.annotation;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handles;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.util.base.Numbers;

import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * A {@link Gesture} to drag an {@link Annotation Annotation(s)} on
 * a page.
 * 
 */
public class DragGesture extends Gesture {

  private Point2D currentPoint;
  private final Collection<Annotation> selection;

  public DragGesture(Collection<Annotation> selection, Point2D point) {
    this.selection = selection;
    this.currentPoint = point;
  }

  @Override
  public void handle(MouseEditEvent mee) {
    // Events outside any page are ignored and leave the reference point where it was.
    if (!mee.hasPageContext())
      return;

    Point2D currentPoint = mee.getConstrainedDocumentPoint();
    double dx = currentPoint.getX() - this.currentPoint.getX();
    double dy = currentPoint.getY() - this.currentPoint.getY();

    Rectangle2D union = Handles.getUnionBounds(selection);
    Dimension2D pageSize = mee.getPage().getSize();
    
    // keep the union of the selection within the page
    dx = Numbers.clamp(dx, -union.getX(), pageSize.getWidth() - union.getMaxX());
    // For a union spanning x 50 to 150 on a page 600 wide, dx is held within -50 to 450, so a drag
    // of -80 becomes -50.
    dy = Numbers.clamp(dy, -union.getY(), pageSize.getHeight() - union.getMaxY());

    for (Annotation a : selection) {
      // Annotations without change permission stay where they are, although the clamp used the
      // union of the whole selection.
      if (Permission.isChangeAllowed(a)) {
        a.translate(dx, dy);
      }
    }

    this.currentPoint = currentPoint;
  }
}
