/*
 * Draws glyph vectors whose font is an AWTFont. The vector is converted once into a java.awt
 * GlyphVector that carries each glyph's position and any non-identity transform. That GlyphVector
 * is cached in the default CacheManager under the glyph vector and this class, at a cost of 20 per
 * glyph, and is drawn through the GraphicsContext with the y axis flipped. It rates itself BETTER
 * for AWT fonts and NONE otherwise.
 */
package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.font.AWTFont;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.mm.CacheManager;

import java.awt.Paint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class GraphicsContextAWTFontRenderer
    implements GlyphVectorRenderer<GraphicsContext> {

  @Override public void render( JadiceGlyphVector gv, GraphicsContext con, EmbeddedRenderer root, RenderControls controls, Paint fillPaint, Paint strokePaint ) {
    final IFont font = gv.getFont( );

    if( !( font instanceof AWTFont ) ) {
      throw new IllegalArgumentException( "Don't know how to render a " + font.getClass( ).getSimpleName( ) );
    }

    final AWTFont awtFont = (AWTFont)font;

    final Point2D.Float tmp = new Point2D.Float( );

    // A cache hit skips the conversion; the cached vector may be drawn by several callers, which
    // is why drawing locks on it.
    GlyphVector vector = (GlyphVector)CacheManager.getDefault( ).get( gv, GraphicsContextAWTFontRenderer.class );

    if( null == vector ) {
      vector = awtFont.createGlyphVector( gv );
      // tranform the vector - cache it so we don't need to do that again and again.
      for( int i = 0; i < gv.getNumGlyphs( ); ++i ) {
        final AffineTransform tx = gv.getGlyphTransform( i );

        // only set the transform if it has changed from the default transform
        if( tx != null && !tx.isIdentity( ) ) {
          vector.setGlyphTransform( i, tx );
        }

        gv.getGlyphPosition( i, tmp );
        vector.setGlyphPosition( i, tmp );
      }
      
      CacheManager.getDefault( ).put( gv, GraphicsContextAWTFontRenderer.class, vector, gv.getNumGlyphs( )*20);
    }

    // The transform is saved so the y flip below is undone afterwards and the caller sees its
    // context unchanged.
    final AffineTransform trans = con.getTransform( );

    // Java fonts are in text space, jadice fonts are NOT so we have to flip the y axis.
    con.scale( 1, -1 );
    synchronized( vector ) {
      // With y flipped, passing -posY puts the vector's origin at +posY in the unflipped space;
      // for example, posY 50 is drawn at -50 and lands at 50.
      con.drawGlyphVector( vector, gv.getPosX( ), -gv.getPosY( ) );
    }
    con.setTransform( trans );
  }

  /*
   * (non-JavaDoc)
   * @see com.belsatro.jadice.document.internal.render.font.GlyphVectorRenderer#getQualification(com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector, com.belsatro.graphics.device.IGraphicsDevice)
   */
  @Override public Qualification getQualification( JadiceGlyphVector j, GraphicsContext d ) {
    if( j.getFont( ) instanceof AWTFont && d instanceof GraphicsContext ) {
      return Qualification.BETTER;
    }
    return Qualification.NONE;
  }

}
