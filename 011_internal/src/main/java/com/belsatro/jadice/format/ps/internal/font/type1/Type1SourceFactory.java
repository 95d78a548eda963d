package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.JadiceException;

/**
 * Creates a type 1 source for a given type 1 parser.
 * 
 */
public interface Type1SourceFactory {

  /**
   * Builds a type 1 source.
   * 
   * @return a type 1 source
   */
  Type1Source build( ) throws JadiceException;
}
