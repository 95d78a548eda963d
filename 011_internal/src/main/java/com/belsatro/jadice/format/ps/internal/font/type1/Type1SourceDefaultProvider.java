/*
 * Hands out the Type1Source for one parser through the shared cache, keyed by this provider and
 * the parser, and builds it with the default factory only when no cached entry exists.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;

/**
 * Provides a type 1 source for the given type 1 parser.
 * 
 */
public class Type1SourceDefaultProvider implements Type1SourceProvider {
  private Type1Parser parser;

  public Type1SourceDefaultProvider(Type1Parser parser) {
    this.parser = parser;
  }

  @Override
  public Type1Source get( ) throws JadiceException {
    Cache cache = CacheManager.get();
    Type1Source ret = (Type1Source) cache.get(this, parser);
    if (ret == null) {
      ret = new Type1SourceDefaultFactory(parser).build();
      cache.put(this, parser, ret, 512);
    }
    return ret;
  }
}
