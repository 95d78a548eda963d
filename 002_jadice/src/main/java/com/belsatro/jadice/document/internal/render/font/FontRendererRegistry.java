/*
 * Plugin registry with GlyphVectorRenderer as its only service category; BasicTextRenderStrategy
 * iterates its providers of that type to pick a renderer.
 */
package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase;
import com.belsatro.jadice.document.internal.plugins.RegistryInitializationPolicy;

import java.util.Vector;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

public class FontRendererRegistry
    extends AbstractRegistryBase {

  /*
   * (non-JavaDoc)
   * @see com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase#getInitalizationPolicy()
   */
  @Override protected RegistryInitializationPolicy getInitalizationPolicy( ) {
    return RegistryInitializationPolicy.FIRST_DIRECT_ACCESS;
  }

  /*
   * (non-JavaDoc)
   * @see com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase#initialize()
   */
  @Override protected void initialize( ) {
    // The same category list sets up both the service registry and the provider registration, so a
    // new renderer category has to be added here for both.
    Vector<Class< ? >> spec = new Vector<Class< ? >>( );
    spec.add( GlyphVectorRenderer.class );

    this.reg = new ServiceRegistry( spec.iterator( ) );
    this.registerProviders( spec );
  }

}
