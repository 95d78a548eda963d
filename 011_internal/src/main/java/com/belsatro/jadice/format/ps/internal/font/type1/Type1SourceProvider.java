package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.util.base.Provider;

/**
 * Provides a type 1 source.
 * 
 */
public interface Type1SourceProvider extends Provider<Type1Source, JadiceException> {
}
