/*
 * Renders an arrow annotation as filled shapes in its stroke colour. Each of the first four points
 * of the annotation is stroked into a node shape, and the stroked outline of the whole shape is
 * drawn with those four node areas cut out. All shapes go into one container that is added to the
 * canvas.
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.ArrowAnnotation;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Container;

import java.awt.BasicStroke;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;

public class ArrowAnnotationRenderer extends ShapeBasedAnnotationRenderer<ArrowAnnotation>
{

  @Override
  protected void updateRendering()
  {
    final ArrowAnnotation annotation = getAnnotationToRender();
    final Container drawingContent = new Container();

    drawingContent.setPaints( AnnotationRendererUtils.toJadiceColor( annotation.getStrokeColor() ) );

    // Set the composite mode
    applyCompositeModeToStrokeColor( drawingContent );

    // Draw the nodes.
    Stroke stroke = new BasicStroke( annotation.getLineWidth() * deviceToBaseFactor(), BasicStroke.CAP_ROUND,
        BasicStroke.JOIN_ROUND );
    // A one-point polygon stroked with the round stroke gives the node shape at that point; the
    // +0.5 and the cast round the coordinate, e.g. 10.6 becomes 11.
    Polygon temp = new Polygon();
    // getPoints() must hold at least four points, otherwise indexing throws
    // ArrayIndexOutOfBoundsException.
    temp.addPoint( (int) ( annotation.getPoints()[0].getX() + 0.5 ),
        (int) ( annotation.getPoints()[0].getY() + 0.5 ) );
    Shape node0 = stroke.createStrokedShape( temp );
    drawingContent.add( new AWTShape( node0,
        com.belsatro.jadice.document.internal.model.Shape.RenderMode.FILL_PATH ) );

    temp = new Polygon();
    temp.addPoint( (int) ( annotation.getPoints()[1].getX() + 0.5 ),
        (int) ( annotation.getPoints()[1].getY() + 0.5 ) );
    Shape node1 = stroke.createStrokedShape( temp );
    drawingContent.add( new AWTShape( node1,
        com.belsatro.jadice.document.internal.model.Shape.RenderMode.FILL_PATH ) );

    temp = new Polygon();
    temp.addPoint( (int) ( annotation.getPoints()[2].getX() + 0.5 ),
        (int) ( annotation.getPoints()[2].getY() + 0.5 ) );
    Shape node2 = stroke.createStrokedShape( temp );
    drawingContent.add( new AWTShape( node2,
        com.belsatro.jadice.document.internal.model.Shape.RenderMode.FILL_PATH ) );

    temp = new Polygon();
    temp.addPoint( (int) ( annotation.getPoints()[3].getX() + 0.5 ),
        (int) ( annotation.getPoints()[3].getY() + 0.5 ) );
    Shape node3 = stroke.createStrokedShape( temp );
    drawingContent.add( new AWTShape( node3,
        com.belsatro.jadice.document.internal.model.Shape.RenderMode.FILL_PATH ) );

    // The node areas are subtracted so that the outline fill and the node fills never cover the
    // same pixels.
    Area drawingArea = new Area( stroke.createStrokedShape( annotation.getShape() ) );
    Area area0 = new Area( node0 );
    Area area1 = new Area( node1 );
    Area area2 = new Area( node2 );
    Area area3 = new Area( node3 );
    drawingArea.subtract( area0 );
    drawingArea.subtract( area1 );
    drawingArea.subtract( area2 );
    drawingArea.subtract( area3 );
    drawingContent.add( new AWTShape( drawingArea,
        com.belsatro.jadice.document.internal.model.Shape.RenderMode.FILL_PATH ) );

    // and put it into the canvas
    add( drawingContent );
    addDebugOutline();
  }
}
