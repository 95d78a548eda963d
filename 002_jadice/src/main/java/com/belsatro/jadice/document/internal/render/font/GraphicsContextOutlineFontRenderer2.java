/*
 * Draws a JadiceGlyphVector2 whose font is an OutlineFont; it does not implement
 * GlyphVectorRenderer, so the registry search never offers it. Each glyph gets one combined
 * transform built from the font, glyph and vector transforms. No separate glyph position or vector
 * origin is applied, so all placement has to come from these transforms. Fill and stroke apply
 * that transform in different ways.
 */
package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector2;
import com.belsatro.jadice.document.internal.model.font.OutlineFont;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.base.AffineTransforms;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

public class GraphicsContextOutlineFontRenderer2 {


  public void render( JadiceGlyphVector2 gv, GraphicsContext con, EmbeddedRenderer root, RenderControls controls, Paint fillPaint, Paint strokePaint ) {
    final IFont font = gv.getFont( );

    if( !( font instanceof OutlineFont ) ) {
      throw new IllegalArgumentException( "Don't know how to render a " + font.getClass( ).getSimpleName( ) );
    }

    final Color color = con.getColor( );

    final AffineTransform originalTransform = con.getTransform( );
    final OutlineFont otfFont = (OutlineFont)font;
    
    final AffineTransform fTx = font.getTransform( );
    final AffineTransform tInvX = gv.getVectorTransform( );

    try {
      for( int i = 0; i < gv.getNumGlyphs( ); ++i ) {
        // A fresh transform per glyph. It maps points by the vector transform first, then the font
        // transform, then the glyph transform, as the vector's bounds do.
        final AffineTransform transform = new AffineTransform();
        if( fTx != null && !fTx.isIdentity( ) ) {
          transform.concatenate(fTx);
        }

        AffineTransform gTx = gv.getGlyphTransform( i );
        if( gTx != null && !gTx.isIdentity( ) ) {
          // Example: a font transform scaling by 0.01 and a glyph transform translating by (5,0)
          // map an outline point (100,0) to (1,0) and then to (6,0).
          transform.preConcatenate(gTx);
        }

        if( tInvX != null && !tInvX.isIdentity( ) ) {
          transform.concatenate(tInvX);
        }
        
        JadiceGlyphVector2.RenderingMode mode = gv.getRenderingMode( );
        
        Shape outline = otfFont.getOutline( gv.getGlyphID( i ) );
        switch(mode){
          case FILL_TEXT:
            fill( con, fillPaint, transform, outline, originalTransform );
          break;
          case STROKE_TEXT:
            draw( con, strokePaint, transform, outline );
          break;
          case STROKE_AND_FILL_TEXT:
            fill( con, fillPaint, transform, outline, originalTransform );
            
            draw( con, strokePaint, transform, outline );
          break;
          default:
          break;
        }
      }
    } finally {
      // reset to our default color and transform.
      con.setColor( color );
      // Restores the context even when a glyph fails part way through, since fill changes the
      // context transform.
      con.setTransform( originalTransform );
    }
  }

  private void fill( final GraphicsContext con, final Paint fillPaint, final AffineTransform transform, final Shape outline, final AffineTransform originalTransform ) {
    con.setPaint( fillPaint );
    // Filling transforms the context itself and then resets it to the transform saved at entry,
    // which only holds because draw never changes that transform.
    con.transform( transform );
    con.fill( outline );
    con.setTransform( originalTransform );
  }

  private void draw( final GraphicsContext con, final Paint strokePaint, final AffineTransform transform, final Shape outline ) {
    con.setPaint( strokePaint );
    // Stroking transforms the shape instead of the context, so the pen width stays in the
    // context's units and is not scaled along with the glyph.
    con.draw( AffineTransforms.createTransformedShape( transform, outline ));
  }
}
