package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.ImageAnnotation;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.RenderElement;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class ImageAnnotationRenderer extends ShapeBasedAnnotationRenderer<ImageAnnotation>
{

  @Override
  protected void updateRendering()
  {
    // First, render the rectangle of the annotation
    add( getShapeRenderStructure() );

    // debug only
    addDebugOutline();
  }

  @Override
  protected Container getShapeRenderStructure()
  {
    // Identity transform, because the image is placed in absolute document coordinates.
    Container rectContainer = new Container();
    // the image position is absolute to the parent document
    rectContainer.setTransformation( new AffineTransform() );

    // add the shape rendering
    rectContainer.add( super.getShapeRenderStructure() );

    // and finally the image
    rectContainer.add( getImageStructure() );

    return rectContainer;
  }

  /**
   * Creates the image inside the annotation rectangle.
   */
  private ModelElement getImageStructure()
  {
    ImageAnnotation annotation = getAnnotationToRender();
    Container imageContainer = new Container();
    Rectangle r = annotation.getShape()
        .getBounds();

    // create image
    RenderElement imageRE = createImage();
    // When loading failed, the container stays empty and only the rectangle is drawn.
    if( imageRE != null )
    {
      // place the image at the origin of the annotation rectangle
      final AffineTransform xform = AffineTransform.getTranslateInstance( r.x, r.y );
      // scale it to the annotation bounds
      final double im_width = imageRE.getBoundingBox()
          .getWidth();
      final double im_height = imageRE.getBoundingBox()
          .getHeight();
      // Each axis is scaled separately, so the aspect ratio is not kept. For example, bounds of
      // 200 x 100 and an image of 400 x 400 give sx 0.5 and sy 0.25. An image with zero width or
      // height gives an infinite factor.
      final double sx = r.width / im_width;
      final double sy = r.height / im_height;
      xform.scale( sx, sy );

      imageContainer.setTransformation( xform );
      imageContainer.add( imageRE );
    }
    return imageContainer;
  }

  /**
   * Creates a new {@link RenderElement} representation of the anotation's image
   * 
   * @return a new {@link RenderElement} representation of the anotation's image
   */
  protected RenderElement createImage()
  {
    // Goes through the shared cache, and returns null if the image could not be loaded.
    return AnnotationRendererUtils.createImageRendering( getAnnotationToRender() );
  }

}
