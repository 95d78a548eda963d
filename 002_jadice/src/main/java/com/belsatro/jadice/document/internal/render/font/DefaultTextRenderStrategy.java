/*
 * Skips the registry search for two font kinds: in GLYPH mode an AWTFont goes to a shared AWT
 * renderer, and in any mode an OutlineFont goes to a shared outline renderer. Everything else uses
 * the parent's rated search.
 */
package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.internal.model.font.AWTFont;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.internal.model.font.OutlineFont;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.render.RenderControls;

public class DefaultTextRenderStrategy
    extends BasicTextRenderStrategy {
  GraphicsContextAWTFontRenderer awtRenderer = new GraphicsContextAWTFontRenderer( );
  GraphicsContextOutlineFontRenderer outlineRenderer = new GraphicsContextOutlineFontRenderer( );

  @Override public GlyphVectorRenderer<GraphicsContext> getGlyphVectorRenderer( JadiceGlyphVector gv, GraphicsContext c, RenderControls r ) {
    switch( r.getTextRenderSettings( ).getRenderMode( ) ){
      case GLYPH:
        if( gv.getFont( ) instanceof AWTFont ){
          return awtRenderer;
        }
        break;

      default:
        break;
    }
    // An AWTFont outside GLYPH mode also reaches this test and, unless it is an OutlineFont too,
    // is left to the registry search.
    if( gv.getFont( ) instanceof OutlineFont ){
      return outlineRenderer;
    }

    return super.getGlyphVectorRenderer( gv, c, r );
  }

}
