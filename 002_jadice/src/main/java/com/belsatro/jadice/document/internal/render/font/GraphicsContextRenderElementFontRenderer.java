/*
 * Renders glyph vectors whose font is a RenderElementFont, where each glyph is a group of model
 * elements. Each glyph's elements go into a Container carrying that glyph's placement transform,
 * and all of these go into one outer Container, which is handed to the EmbeddedRenderer to draw
 * like other model content. The outer container is cached in the default CacheManager under the
 * glyph vector and this class, at a cost of 200 per glyph. It rates itself BEST for such fonts and
 * NONE otherwise.
 */
package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.internal.model.font.RenderElementFont;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.mm.CacheManager;

import java.awt.Paint;
import java.awt.geom.AffineTransform;

public class GraphicsContextRenderElementFontRenderer
    implements GlyphVectorRenderer<GraphicsContext> {

  public GraphicsContextRenderElementFontRenderer( ) {
    // no init
  }

  @Override public void render( JadiceGlyphVector gv, GraphicsContext con, EmbeddedRenderer root, RenderControls controls, Paint fillPaint, Paint strokePaint )
      throws JadiceException {
    final IFont font = gv.getFont( );

    if( !( font instanceof RenderElementFont ) ) {
      throw new IllegalArgumentException( "Don't know how to render a " + font.getClass( ).getSimpleName( ) );
    }

    // All drawing goes through root, so the paints and controls are not used here.
    root.render( getTextContainer( gv ) );
  }

  /*
   * (non-JavaDoc)
   * @see com.belsatro.jadice.document.internal.render.font.GlyphVectorRenderer#getQualification(com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector, com.belsatro.graphics.device.IGraphicsDevice)
   */
  @Override public Qualification getQualification( JadiceGlyphVector j, GraphicsContext d ) {
    if( j.getFont( ) instanceof RenderElementFont && d instanceof GraphicsContext ) {
      return Qualification.BEST;
    }
    return Qualification.NONE;
  }

  public ModelElement getTextContainer( final JadiceGlyphVector gv ) {
    // Expects a RenderElementFont; any other font fails on this cast, which is why render checks
    // the font first.
    final RenderElementFont font = (RenderElementFont)gv.getFont( );

    Container container = (Container)CacheManager.getDefault( ).get( gv, GraphicsContextRenderElementFontRenderer.class );

    if( null == container ) {
      container = new Container( );

      final AffineTransform fTx = font.getTransform( );
      final AffineTransform tInvX = gv.getTransform( );

      final float[] fArr = new float[2];
      for( int i = 0; i < gv.getNumGlyphs( ); ++i ) {
        gv.getGlyphPosition( i, fArr );
        // The transform maps element points by the font transform, then the glyph transform, then
        // the vector transform, and then moves them by the vector origin and the glyph position.
        // With identity transforms, glyph position (10,0) and origin (100,200) take point (0,0) to
        // (110,200).
        final AffineTransform cur = AffineTransform.getTranslateInstance( fArr[0], fArr[1] );

        cur.translate( gv.getPosX( ), gv.getPosY( ) );
        if( null != tInvX && !tInvX.isIdentity( ) ) {
          cur.concatenate( tInvX );
        }

        final AffineTransform gTx = gv.getGlyphTransform( i );
        if( null != gTx && !gTx.isIdentity( ) ) {
          cur.concatenate( gTx );
        }

        if( null != fTx && !fTx.isIdentity( ) ) {
          cur.concatenate( fTx );
        }

        final Container c = new Container( );
        c.setTransformation( cur );
        c.add( font.getRenderElements( gv.getGlyphID( i ) ) );

        container.add( c );
      }
      CacheManager.getDefault( ).put( gv, GraphicsContextRenderElementFontRenderer.class, container, gv.getNumGlyphs( )*200 );
    }
    return container;
  }

}
