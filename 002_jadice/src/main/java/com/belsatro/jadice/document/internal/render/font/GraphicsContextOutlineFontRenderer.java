/*
 * Draws glyph vectors whose font is an OutlineFont, glyph by glyph. Each outline from the font
 * passes through the font transform, the glyph's own transform and the vector transform, in that
 * order. It is then placed at the glyph position and filled, stroked or both according to the
 * vector's rendering mode. It rates itself BASIC for outline fonts and NONE otherwise.
 */
package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.internal.model.font.OutlineFont;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.base.AffineTransforms;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

public class GraphicsContextOutlineFontRenderer
    implements GlyphVectorRenderer<GraphicsContext> {

  @Override public void render( JadiceGlyphVector gv, GraphicsContext con, EmbeddedRenderer root, RenderControls controls, Paint fillPaint, Paint strokePaint ) {
    final IFont font = gv.getFont( );

    if( !( font instanceof OutlineFont ) ) {
      throw new IllegalArgumentException( "Don't know how to render a " + font.getClass( ).getSimpleName( ) );
    }

    final Color color = con.getColor( );

    final OutlineFont otfFont = (OutlineFont)font;

    final AffineTransform fTx = font.getTransform( );
    final AffineTransform tInvX = gv.getTransform( );
    
    final float[] fArr = new float[2];

    try {
      // All moves are relative, so each must be undone in step; the finally block takes back this
      // origin move and restores the color read at the start.
      con.translate( gv.getPosX( ), gv.getPosY( ) );

      for( int i = 0; i < gv.getNumGlyphs( ); ++i ) {
        final AffineTransform gTx = gv.getGlyphTransform( i );

        Shape outline = otfFont.getOutline( gv.getGlyphID( i ) );

        // XXX: possibly ridiculously slow - cache this maybe?
        if( fTx != null && !fTx.isIdentity( ) ) {
          // The font transform is applied first, to the raw outline; identity transforms are
          // skipped so no new shape is built for nothing.
          outline = AffineTransforms.createTransformedShape( fTx, outline );
        }

        if( gTx != null && !gTx.isIdentity( ) ) {
          outline = AffineTransforms.createTransformedShape( gTx, outline );
        }

        gv.getGlyphPosition( i, fArr );

        if( tInvX != null && !tInvX.isIdentity( ) ) {
          outline = AffineTransforms.createTransformedShape( tInvX, outline );
        }

        // For example, with origin (100,50) and glyph position (12,0) the outline is drawn at
        // (112,50), and the move back at the end of the loop returns to (100,50) for the next
        // glyph.
        con.translate( fArr[0], fArr[1] );
        
        AbstractGlyphVector.RenderingMode mode = gv.getRenderingMode( );
        switch(mode){
          case FILL_TEXT:
            con.setPaint( fillPaint );
            con.fill( outline );
            break;
          case STROKE_TEXT:
            con.setPaint( strokePaint );
            con.draw( outline );
            break;
          // Fill comes before stroke so the stroked outline lies on top of the fill.
          case STROKE_AND_FILL_TEXT:
            con.setPaint( fillPaint );
            con.fill( outline );
            con.setPaint( strokePaint );
            con.draw( outline );
            break;
          // Other modes draw nothing, but the glyph moves still balance out.
          default:
            break;
        }

        con.translate( -fArr[0], -fArr[1] );
      }
    } finally {
      // reset to our default position and color.
      con.translate( -gv.getPosX( ), -gv.getPosY( ) );
      con.setColor( color );
    }
  }

  /*
   * (non-JavaDoc)
   * @see com.belsatro.jadice.document.internal.render.font.GlyphVectorRenderer#getQualification(com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector, com.belsatro.graphics.device.IGraphicsDevice)
   */
  @Override public Qualification getQualification( JadiceGlyphVector j, GraphicsContext d ) {
    if( j.getFont( ) instanceof OutlineFont && d instanceof GraphicsContext ) {
      return Qualification.BASIC;
    }
    return Qualification.NONE;
  }
}
