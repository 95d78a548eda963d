/*
 * Draws a two-point line annotation as three filled areas in its stroke color: a round marker at
 * the first point, a round marker at the second point, and a flat-ended body along the
 * annotation's shape with both markers cut out of it. All three sit in one root container, so
 * paint and composite mode are set once for the whole line. Each stroke width is the line width
 * times deviceToBaseFactor().
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.LineAnnotation;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Container;

import java.awt.BasicStroke;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

public class LineAnnotationRenderer extends ShapeBasedAnnotationRenderer<LineAnnotation> {
  @Override
  protected void updateRendering() {
    final LineAnnotation annotation = getAnnotationToRender();
    final Container root = new Container();

    root.setPaints(AnnotationRendererUtils.toJadiceColor(annotation.getStrokeColor()));
    applyCompositeModeToStrokeColor(root);

    // create stroke and apply to starting point
    final BasicStroke stroke =
        new BasicStroke(annotation.getLineWidth() * deviceToBaseFactor(), BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND);

    // A one-point polygon; stroking it with round caps and joins gives the round marker that is
    // filled at that point.
    final Polygon startPolygon = new Polygon();
    final Point2D firstPoint = annotation.getPoints()[0];

    // Polygon holds ints, so the point is snapped to whole units; adding 0.5 before the cast
    // rounds non-negative coordinates to nearest, e.g. 12.6 becomes 13 and 12.4 becomes 12.
    startPolygon.addPoint((int) (firstPoint.getX() + 0.5), (int) (firstPoint.getY() + 0.5));

    final Shape fillFirstPoint = stroke.createStrokedShape(startPolygon);
    root.add(new AWTShape(fillFirstPoint, com.belsatro.jadice.document.internal.model.Shape.RenderMode.FILL_PATH));

    // create stroke and apply to ending point
    final Polygon endPolygon = new Polygon();
    // getPoints() must hold at least two entries, and index 1 (not the last index) serves as the
    // end point.
    final Point2D lastPoint = annotation.getPoints()[1];

    endPolygon.addPoint((int) (lastPoint.getX() + 0.5), (int) (lastPoint.getY() + 0.5));

    final Shape fillEndPoint = stroke.createStrokedShape(endPolygon);
    root.add(new AWTShape(fillEndPoint, com.belsatro.jadice.document.internal.model.Shape.RenderMode.FILL_PATH));

    // line body without the shapes at its end points
    final Stroke bigstroke = new BasicStroke(annotation.getLineWidth() * deviceToBaseFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    // The body width scales the line width by deviceToBaseFactor(), as the end shapes do.
    final Area main = new Area(bigstroke.createStrokedShape(annotation.getShape()));
    final Area p1 = new Area(fillFirstPoint);
    final Area p2 = new Area(fillEndPoint);

    // Cutting both markers out of the body keeps any spot from being filled twice, which would
    // show with a translucent stroke color where body and markers meet.
    main.subtract(p1);
    main.subtract(p2);

    root.add(new AWTShape(main, com.belsatro.jadice.document.internal.model.Shape.RenderMode.FILL_PATH));

    add(root);

    addDebugOutline();
  }
}
