package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.AnnotationRenderer;
import com.belsatro.jadice.annotation.ObjectAnnotation;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.internal.AnnotationLogMessages;
import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.CacheManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Date;

/**
 * Helper class for annotation renderers.
 * 
 */
public class AnnotationRendererUtils
{

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger( AnnotationRendererUtils.class );

  /**
   * Applies a line width adjustment without firing annotation events and
   * without changing the modification time stamp.
   * 
   * @param annotation
   *          The annotation for which the line width adjustment should be
   *          executed.
   * @param lineWidth
   *          The new line width.
   */
  public static final void applyLineWidthAdjustment( final ShapeBasedAnnotation annotation, final float lineWidth )
  {
    // Events are switched off first so neither the setter nor the timestamp reset fires. The
    // timestamp is restored before the flag, so it is never seen changed.
    final boolean isFiringAnnotationEvents = annotation.isDoFireAnnotationEvents();
    annotation.setDoFireAnnotationEvents( false );
    // Changing the property updates the modification time stamp, so it is
    // restored afterwards
    final Date preModifyTimeStamp = annotation.getLastModifiedAt();
    annotation.setLineWidth( lineWidth );
    annotation.setModifyTimestamp( preModifyTimeStamp );
    annotation.setDoFireAnnotationEvents( isFiringAnnotationEvents );
  }

  /**
   * Applies a font size adjustment without firing annotation events and
   * without changing the modification time stamp.
   * 
   * @param annotation
   *          The annotation for which the font size adjustment should be
   *          executed.
   * @param fontSize
   *          The new font size.
   */
  public static final void applyFontSizeAdjustment( final TextAnnotation annotation, final float fontSize )
  {
    // Same sequence as applyLineWidthAdjustment.
    final boolean isFiringAnnotationEvents = annotation.isDoFireAnnotationEvents();
    annotation.setDoFireAnnotationEvents( false );
    // Changing the property updates the modification time stamp, so it is
    // restored afterwards
    final Date preModifyTimeStamp = annotation.getLastModifiedAt();
    annotation.setFontSize( fontSize );
    annotation.setModifyTimestamp( preModifyTimeStamp );
    annotation.setDoFireAnnotationEvents( isFiringAnnotationEvents );
  }

  /**
   * Applies a size adjustment without firing annotation events and without
   * changing the modification time stamp.
   * 
   * @param annotation
   *          The annotation for which the size adjustment should be
   *          executed.
   * @param width
   *          The new width.
   * @param height
   *          The new height.
   */
  public static final void applyBoundAdjustment( final ShapeBasedAnnotation annotation, final double width,
      final double height )
  {
    // Same sequence as applyLineWidthAdjustment.
    final boolean isFiringAnnotationEvents = annotation.isDoFireAnnotationEvents();
    annotation.setDoFireAnnotationEvents( false );
    // Changing the property updates the modification time stamp, so it is
    // restored afterwards
    final Date preModifyTimeStamp = annotation.getLastModifiedAt();
    annotation.setSize( width, height );
    annotation.setModifyTimestamp( preModifyTimeStamp );
    annotation.setDoFireAnnotationEvents( isFiringAnnotationEvents );
  }

  /**
   * Applies a stroke color adjustment without firing annotation events and
   * without changing the modification time stamp.
   * 
   * @param annotation
   *          The annotation for which the color adjustment should be
   *          executed.
   * @param color
   *          The new stroke color.
   */
  public static final void applyStrokeColorAdjustment( final ShapeBasedAnnotation annotation, final Color color )
  {
    // Same sequence as applyLineWidthAdjustment.
    final boolean isFiringAnnotationEvents = annotation.isDoFireAnnotationEvents();
    annotation.setDoFireAnnotationEvents( false );
    // Changing the property updates the modification time stamp, so it is
    // restored afterwards
    final Date preModifyTimeStamp = annotation.getLastModifiedAt();
    annotation.setStrokeColor( color );
    annotation.setModifyTimestamp( preModifyTimeStamp );
    annotation.setDoFireAnnotationEvents( isFiringAnnotationEvents );
  }

  /**
   * Applies a line painted adjustment without firing annotation events and
   * without changing the modification time stamp.
   * 
   * @param annotation
   *          The annotation for which the adjustment should be executed.
   * @param linePainted
   *          Whether the line is painted.
   */
  public static final void applyLinePaintedAdjustment( final ShapeBasedAnnotation annotation, final boolean linePainted )
  {
    // Same sequence as applyLineWidthAdjustment.
    final boolean isFiringAnnotationEvents = annotation.isDoFireAnnotationEvents();
    annotation.setDoFireAnnotationEvents( false );
    // Changing the property updates the modification time stamp, so it is
    // restored afterwards
    final Date preModifyTimeStamp = annotation.getLastModifiedAt();
    annotation.setLinePainted( linePainted );
    annotation.setModifyTimestamp( preModifyTimeStamp );
    annotation.setDoFireAnnotationEvents( isFiringAnnotationEvents );
  }

  /**
   * Delivers an iconified representation of a Shape-based annotation.
   * 
   * @param annotation
   *          The annotation to iconify.
   * @param width
   *          The icon width; if it or the height is not positive, the
   *          annotation bounds are used.
   * @param height
   *          The icon height.
   * @return The Container comprising the renderings.
   */
  public static final Container getIconifiedRenderStructure( final ShapeBasedAnnotation annotation, final int width,
      final int height )
  {
    // The icon is drawn on a 50 x 50 unit design, multiplied by scale, placed at the bounds origin
    // and then scaled to the requested size.
    Rectangle2D r = annotation.getBounds();
    final Container iconified = new Container( "iconfied" );

    iconified.setStrokingPaint( toJadiceColor( annotation.getStrokeColor() ) );
    iconified.setNonStrokingPaint( toJadiceColor( annotation.getFillColor() ) );

    iconified.setTransformation( AffineTransform.getTranslateInstance( r.getX(), r.getY() ) );
    final float scale = AnnotationRenderer.deviceToBaseFactor();

    iconified.setStroke( new BasicStroke( 72.0f ) );
    // Draw an empty sheet of paper
    GeneralPath page = new GeneralPath();
    // Page outline with the corner from (50,40) to (40,50) cut off for the fold.
    page.moveTo( 0 * scale, 0 * scale );
    page.lineTo( 50 * scale, 0 * scale );
    page.lineTo( 50 * scale, 40 * scale );
    page.lineTo( 40 * scale, 50 * scale );
    page.lineTo( 0 * scale, 50 * scale );
    page.lineTo( 0 * scale, 0 * scale );

    // Draw the 'annotation' on the paper
    GeneralPath textLines = new GeneralPath();
    textLines.moveTo( 5 * scale, 8 * scale );
    textLines.lineTo( 45 * scale, 8 * scale );
    textLines.moveTo( 5 * scale, 16 * scale );
    textLines.lineTo( 45 * scale, 16 * scale );
    textLines.moveTo( 5 * scale, 24 * scale );
    textLines.lineTo( 45 * scale, 24 * scale );
    textLines.moveTo( 5 * scale, 32 * scale );
    textLines.lineTo( 45 * scale, 32 * scale );
    textLines.moveTo( 5 * scale, 40 * scale );
    textLines.lineTo( 35 * scale, 40 * scale );

    // The folded part of the sheet
    GeneralPath foldedPart = new GeneralPath();
    foldedPart.moveTo( 50 * scale, 40 * scale );
    foldedPart.lineTo( 40 * scale, 40 * scale );
    foldedPart.lineTo( 40 * scale, 50 * scale );

    // Scale to the requested size, falling back to the annotation bounds
    double zoomX = width * scale;
    double zoomY = height * scale;

    // If either size is not positive, both fall back to the bounds, so the aspect ratio follows
    // the annotation.
    if( zoomX <= 0 || zoomY <= 0 )
    {
      zoomX = r.getWidth();
      zoomY = r.getHeight();
    }

    // One factor for all three paths keeps them aligned. For example, width 32 gives 32*scale /
    // (50*scale) = 0.64; a bounds width of 100 gives 100 / (50*scale).
    page.transform( AffineTransform.getScaleInstance( zoomX / ( 50 * scale ), zoomY / ( 50 * scale ) ) );
    iconified.add( new AWTShape( page, Shape.RenderMode.DRAW_AND_FILL_PATH ) );

    textLines.transform( AffineTransform.getScaleInstance( zoomX / ( 50 * scale ), zoomY / ( 50 * scale ) ) );
    iconified.add( new AWTShape( textLines, Shape.RenderMode.DRAW_PATH ) );

    foldedPart.transform( AffineTransform.getScaleInstance( zoomX / ( 50 * scale ), zoomY / ( 50 * scale ) ) );
    iconified.add( new AWTShape( foldedPart, Shape.RenderMode.DRAW_PATH ) );

    return iconified;
  }

  public static final com.belsatro.jadice.document.internal.model.Color toJadiceColor( final Color color )
  {
    return com.belsatro.jadice.document.internal.model.Color.create( color );
  }

  public static final Document loadImageContent( final SeekableInputStream stream ) throws JadiceException, IOException
  {
    final Reader reader = new Reader();
    // Reading starts at 0 and the previous position is restored under the stream lock. Other users
    // of the stream must lock on it as well for this to hold.
    synchronized( stream )
    {
      final long curPos = stream.getStreamPosition();
      stream.seek( 0 );
      reader.read( stream );
      stream.seek( curPos );
    }
    // Runs outside the lock; the stream is no longer read here.
    reader.complete();
    return reader.getDocument();
  }

  public static final RenderElement createImageRendering( final ObjectAnnotation annotation )
  {
    try
    {
      // The key depends on the content stream's hashCode, so annotations whose streams hash
      // equally share one cached rendering.
      final String id = annotation.getClass()
          .getName() + "_ImageContent[" + annotation.getContentStream()
          .hashCode() + "]";
      RenderElement imageRendering = (RenderElement) CacheManager.getDefault()
          .get( id );
      if( imageRendering == null )
      {
        final Document document = loadImageContent( annotation.getContentStream() );
        final PageSegment pageSegment = document.getPage( 0 )
            .getPageSegment( DocumentLayer.DEFAULT );
        // For any other segment type, null is returned and nothing is cached, so the content is
        // loaded again on the next call.
        if( pageSegment != null && pageSegment instanceof AbstractPageSegment )
        {
          imageRendering = ( (AbstractPageSegment) pageSegment ).createRendering();
          CacheManager.getDefault()
              .put( id, imageRendering, 10 * 1024 );
        }
      }
      return imageRendering;
    }
    catch( final Exception e )
    {
      LOG.error( AnnotationLogMessages.IMAGE_CONTENT_LOAD_ERROR, e );
      return null;
    }
  }
}
