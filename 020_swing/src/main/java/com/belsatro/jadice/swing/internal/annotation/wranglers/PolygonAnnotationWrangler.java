package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.PathAnnotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.util.base.AffineTransforms;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The wrangler handling {@link PathAnnotation}s.
 *
 * @see PathAnnotation
 */
public class PolygonAnnotationWrangler extends ShapeBasedAnnotationWrangler {
  /**
   * Moves one vertex of a path annotation to the constrained mouse point while a handle is
   * dragged; the handle index is the vertex number assigned by getHandles.
   */
  private static class DragHandlePolygonGesture extends DragHandleGesture {
    private final PathAnnotation annotation;

    public DragHandlePolygonGesture(PathAnnotation annotation, Handle handle) {
      super(handle);
      this.annotation = annotation;
    }

    @Override
    public void handle(MouseEditEvent e) {
      if (!e.hasPageContext())
        return;

      PathAnnotation pathAnnotation = annotation;

      GeneralPath shape = new GeneralPath();
      // Two slots hold the single coordinate pair that move and line segments report; a close
      // segment writes none.
      double[] point = new double[2];
      int pointIndex = 0;

      // The path is rebuilt from scratch on every event, copying each vertex except the dragged
      // one.
      for (PathIterator it = pathAnnotation.getPathIterator(); !it.isDone(); it.next()) {

        int segment = it.currentSegment(point);

        double x, y;
        if (handle.getIndex() == pointIndex) {
          x = e.getConstrainedDocumentPoint().getX();
          y = e.getConstrainedDocumentPoint().getY();
        } else {
          x = point[0];
          y = point[1];
        }
        // The counter advances on every segment, close included, while getHandles counts only move
        // and line segments; the two numberings agree for every vertex before a close.
        pointIndex++;

        switch (segment) {
        case PathIterator.SEG_CLOSE:
          shape.closePath();
          break;
        case PathIterator.SEG_LINETO:
          shape.lineTo(x, y);
          break;
        case PathIterator.SEG_MOVETO:
          shape.moveTo(x, y);
          break;
        }
      }

      // Setting the path on every mouse event makes the annotation follow the drag live.
      pathAnnotation.setPath(shape);
    }
  }

  /**
   * Builds a polygon point by point: each mouse release far enough from the start adds a vertex,
   * and a rubber-band segment from the last release to the pointer is previewed until the gesture
   * finishes.
   */
  private class CreatePolygonGesture extends CreateAnnotationGesture {

    // how far away from the starting point do we start polygon
    // closing
    private static final int AUTO_CLOSE_SNAP_DISTANCE = 40;

    // The initial filled state of the annotation. It will be reset to
    // this value once the annotation has finished
    private final boolean initialIsFilledValue;

    // the annotation under creation
    private final PathAnnotation annotation;

    // the current mouse location
    private Point2D currentPoint;

    // the last mouse location
    private Point2D lastPoint;

    // the minimum distance in device coordinates between a mouse
    // location and the starting point before a new polygon point is
    // inserted.
    private static final int MIN_SEGMENT_LENGTH = 20;

    // the latest mouse location successfully rendered
    private Point2D currentPointRendered;

    private final Point2D startingPoint;

    public CreatePolygonGesture(AnnotationTool annotationTool, Page page, PathAnnotation annotation,
        Point2D documentPoint) {
      super(annotationTool, page, annotation, documentPoint);
      this.annotation = annotation;
      // Kept for the minimum-distance check and, when closed is set, for the closing segment drawn
      // in render.
      this.startingPoint = documentPoint;

      this.initialIsFilledValue = annotation.isFilled();

      // we force the "filled" to false to see the stroke
      annotation.setFilled(false);

      this.lastPoint = documentPoint;
      this.currentPoint = documentPoint;

      // The press point becomes the first vertex, so the path is never empty once the gesture
      // exists.
      annotation.addPoint(documentPoint);
    }

    /**
     * closed is the wrangler's flag as read at this moment. The fill setting is restored before
     * delegating, so the base class receives the annotation with its original fill state.
     */
    public void finish(boolean removeAnnotation) {
      if (closed) {
        annotation.close();
      }

      // restore the initial "filled" state
      annotation.setFilled(initialIsFilledValue);

      super.finish(removeAnnotation);
    }

    public void handle(MouseEditEvent e) {
      if (!e.hasPageContext())
        return;

      Point2D p = e.getConstrainedDocumentPoint();
      currentPoint = p;

      // Repaints only when the pointer has actually moved, so identical positions cause no extra
      // repaints.
      if (currentPointRendered == null || !currentPointRendered.equals(currentPoint)) {
        e.getSource().repaint();
        currentPointRendered = currentPoint;
      }

      // only mouse releases add new points. All else can be
      // ignored
      if (e.getID() != MouseEvent.MOUSE_RELEASED)
        return;

      PathAnnotation a = annotation;

      // The 20-unit minimum is in device space and is converted to base units to compare with
      // document distances; it is measured from the starting point, not from the previous vertex.
      if (currentPoint.distance(startingPoint) > e.getPageRenderControls().getBaseRenderSettings().deviceToBase(
          MIN_SEGMENT_LENGTH)) {
        a.addPoint(p);
      }

      // render draws the rubber band from this point.
      lastPoint = p;
    }

    public boolean shallFinish(EditEvent e) {
      // In single-click mode any event ends the gesture.
      if (creationMode == CreationMode.SINGLE_CLICK) {
        return true;
      }

      // The cast relies on key-pressed events arriving as KeyEditEvent. Otherwise the polygon ends
      // on Escape, a double click or a right click.
      if (e.getID() == KeyEvent.KEY_PRESSED && ((KeyEditEvent) e).getKeyCode() == KeyEvent.VK_ESCAPE) {
        return true;
      } else if (e instanceof MouseEditEvent) {
        MouseEditEvent me = (MouseEditEvent) e;

        return me.getClickCount() > 1 || SwingUtilities.isRightMouseButton(me.getInputEvent());
      }

      return false;
    }

    @Override
    public void render(RenderParameters params) {
      // Nothing to preview until both ends of the rubber band are known.
      if (currentPoint == null || lastPoint == null)
        return;

      AffineTransform at;
      BaseRenderSettings brs = params.getRenderControls().getBaseRenderSettings();

      // Converted to device space because the stroke below is sized in device units.
      double x1 = brs.baseToDevice(lastPoint.getX());
      double y1 = brs.baseToDevice(lastPoint.getY());
      double x2 = brs.baseToDevice(currentPoint.getX());
      double y2 = brs.baseToDevice(currentPoint.getY());

      GeneralPath gp = new GeneralPath();
      gp.moveTo(x1, y1);
      gp.lineTo(x2, y2);
      if (closed) {
        gp.lineTo(brs.baseToDevice(startingPoint.getX()), brs.baseToDevice(startingPoint.getY()));
      }

      Color strokeColor = annotation.getStrokeColor();

      Color fillColor = annotation.getFillColor();

      // the "thickness" parameter in "BasicStroke" must be in the
      // target space's coordinates (thus, devices here), otherwise,
      // it's lost in the rotations below. To find out the thickness
      // value, we need to simulate the rendering process:
      float thickness = AnnotationPageSegment.getAnnotationRenderer(annotation)
          .getAnnotationToRender().getLineWidth();

      // A zero or negative line width would leave no visible preview, so a 1-unit stroke in the
      // fill colour is used instead.
      if (thickness <= 0) {
        thickness = 1;
        strokeColor = fillColor;
      }

      // the stroke width is scaled by the zoom only, at a
      // resolution factor of 1 (hence the "/1" here).
      BasicStroke bs;
      // Closed polygons join with round corners, open ones with mitred corners. The width is
      // thickness times zoom, e.g. line width 2 at zoom 1.5 gives a 3-unit stroke.
      if (!closed) {
        bs = new BasicStroke(thickness * brs.getZoom() / 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
      } else {
        bs = new BasicStroke(thickness * brs.getZoom() / 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      }

      Graphics2D g2d = params.getGraphics();
      g2d.setColor(strokeColor);
      g2d.setStroke(bs);

      int dw = params.getRenderSize().width;
      int dh = params.getRenderSize().height;

      // apply the page rotation to the graphics ourselves:
      switch (params.getRenderControls().getBaseRenderSettings().getRotation().degrees()) {
      case 90:
        g2d.translate(dw, 0);
        g2d.rotate(0.5 * Math.PI);
        break;

      case 180:
        g2d.translate(dw, dh);
        g2d.rotate(Math.PI);
        break;

      case 270:
        g2d.translate(0, dh);
        g2d.rotate(-0.5 * Math.PI);
        break;
      }

      Area a = new Area(bs.createStrokedShape(gp));
      // baseToDevice(1) acts as the per-unit scale that brings the existing shape into the same
      // device space as the rubber band.
      at = AffineTransform.getScaleInstance(brs.baseToDevice(1), brs.baseToDevice(1));

      // Subtracting the annotation's own stroked outline keeps the preview from painting over it a
      // second time.
      a.subtract(new Area(bs.createStrokedShape(AffineTransforms.createTransformedShape(at, annotation.getShape()))));

      g2d.fill(a);

      // The annotation stays unfilled during creation, so an originally filled polygon gets its
      // fill previewed here: existing vertices plus the rubber band, closed, minus both outlines.
      if (initialIsFilledValue) {
        gp = new GeneralPath();

        gp.append(annotation.getShape().createTransformedShape(at), false);
        gp.lineTo(x1, y1);
        gp.lineTo(x2, y2);
        gp.closePath();

        Area fillArea = new Area(gp);
        fillArea.subtract(a);
        fillArea.subtract(new Area(bs.createStrokedShape(AffineTransforms.createTransformedShape(at,
            annotation.getShape()))));

        g2d.setColor(fillColor);
        g2d.fill(fillArea);
      }
    }
  };

  @Override
  public Handle[] getHandles(Annotation annotation, RenderControls rc) {
    // Without change permission no handles are offered, so the polygon cannot be edited.
    if (!Permission.isChangeAllowed(annotation)) {
      return EMPTY_HANDLE;
    }

    PathAnnotation a = verifyAndCast(annotation, PathAnnotation.class);

    List result = new ArrayList();

    // Six slots fit any segment type; only move and line segments yield handles, and their index
    // is the vertex number DragHandlePolygonGesture replaces.
    double[] point = new double[6];
    int pointIndex = 0;

    for (PathIterator it = a.getPathIterator(); !it.isDone(); it.next()) {
      int segment = it.currentSegment(point);
      switch (segment) {
      case PathIterator.SEG_LINETO:
      case PathIterator.SEG_MOVETO:
        result.add(new Handle(point[0], point[1], pointIndex, Handle.Type.SECONDARY, Cursor.HAND_CURSOR));

        pointIndex++;

        break;
      }
    }

    return (Handle[]) result.toArray(new Handle[result.size()]);

  }

  @Override
  public Gesture createDragHandleGesture(Annotation annotation, EditEvent e, Handle associatedHandle) {
    return new DragHandlePolygonGesture(verifyAndCast(annotation, PathAnnotation.class), associatedHandle);
  }

  @Override
  public Gesture createCreateAnnotationGesture(AnnotationTool annotationTool, Page page, Annotation currentAnnotation,
      MouseEditEvent pmee) {

    PathAnnotation annotation = verifyAndCast(currentAnnotation, PathAnnotation.class);

    PolygonAnnotationWrangler.CreatePolygonGesture gesture = new PolygonAnnotationWrangler.CreatePolygonGesture(
        annotationTool, page, annotation, pmee.getConstrainedDocumentPoint());

    return gesture;
  }

  /**
   * A flag indicating that all polygons produced by this wrangler should be closed.
   */
  private boolean closed = false;

  /**
   * Use this method if you want the created paths to be closed.
   *
   * @param closedPaths
   *          if <code>true</code>, created paths will be closed.
   */
  public void setClosed(boolean closedPaths) {
    // Running create gestures read this field on every render and on finish, so a change applies
    // to them too.
    this.closed = closedPaths;
  }
}
