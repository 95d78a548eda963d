/*
 * Chooses the renderer for a glyph vector by asking each GlyphVectorRenderer provider in the
 * FontRendererRegistry for its Qualification on that vector and context, and keeps the
 * highest-rated one.
 */
package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.internal.plugins.JadicePluginRegistry;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.render.RenderControls;

import java.util.Iterator;

public class BasicTextRenderStrategy
    implements TextRenderStrategy<GraphicsContext> {

  @Override public GlyphVectorRenderer<GraphicsContext> getGlyphVectorRenderer( JadiceGlyphVector gv, GraphicsContext c, RenderControls r ) {
    FontRendererRegistry reg = JadicePluginRegistry.getRegistry( FontRendererRegistry.class );
    Qualification currentBestQ = Qualification.NONE;
    GlyphVectorRenderer<GraphicsContext> currentBest = null;

    for( Iterator<GlyphVectorRenderer> it = reg.getServiceProviders( GlyphVectorRenderer.class ); it.hasNext(); ) {
      GlyphVectorRenderer<GraphicsContext> cur = it.next();
      Qualification q = cur.getQualification( gv, c );
      // Only a strictly higher rating replaces the current choice, so among equally rated
      // providers the first one the iterator yields wins.
      if( q.compareTo( currentBestQ ) > 0 ) {
        currentBestQ = q;
        currentBest = cur;
      }
    }

    // If no provider rates above NONE, a JadiceRuntimeException is raised with NO_RENDERER and the
    // font and context class names, instead of returning null.
    if( null == currentBest || currentBestQ == Qualification.NONE ) {
      throw new JadiceRuntimeException( FontMessages.NO_RENDERER, gv.getFont().getClass().getSimpleName(), c
          .getClass().getSimpleName() );
    }

    return currentBest;
  }

}
