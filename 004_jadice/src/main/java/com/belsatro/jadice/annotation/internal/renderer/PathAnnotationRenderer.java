/*
 * Renders a path annotation in up to two layers. The first is the path's outline, stroked with
 * round caps and joins in the stroke color. When the annotation is filled, the second is the
 * path's interior minus that outline, in the fill color. The stroked outline area is computed once
 * and reused to trim the fill. Each layer has its own container with its own paint, and the
 * composite mode is applied only to a layer whose color is translucent.
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.PathAnnotation;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Shape;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

public class PathAnnotationRenderer extends ShapeBasedAnnotationRenderer<PathAnnotation> {

  @Override
  protected void updateRendering() {
    final PathAnnotation annotation = getAnnotationToRender();
    
    final Container root = new Container();

    final Container boundary = new Container();
    boundary.setPaints(AnnotationRendererUtils.toJadiceColor(annotation.getStrokeColor()));
    applyCompositeModeToStrokeColor(boundary);

    final Stroke stroke =
            new BasicStroke(annotation.getLineWidth() * deviceToBaseFactor(), BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
    
    final Path2D shape = annotation.getShape();

    final Area main = new Area(stroke.createStrokedShape(shape));
    boundary.add(new AWTShape(main, Shape.RenderMode.FILL_PATH));
    
    root.add(boundary);

    if (annotation.isFilled()) {
      final Container fill = new Container();
      fill.setPaints(AnnotationRendererUtils.toJadiceColor(annotation.getFillColor()));
      applyCompositeModeToFillColor(fill);

      // Area treats unclosed subpaths as implicitly closed, so even an open path yields an
      // interior that can be filled.
      final Area main2 = new Area(shape);

      // the fill must not overlap the stroked outline
      main2.subtract(main);
      fill.add(new AWTShape(main2, Shape.RenderMode.FILL_PATH));
      root.add(fill);
    }

    add(root);

    addDebugOutline();
  }

}
