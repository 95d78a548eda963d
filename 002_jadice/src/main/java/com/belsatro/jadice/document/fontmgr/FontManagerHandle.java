package com.belsatro.jadice.document.fontmgr;

import com.belsatro.util.base.Provider;

/**
 * Provides access to a {@link FontManager}.
 *
 */
public interface FontManagerHandle extends Provider<FontManager, RuntimeException> {

  /**
   * Returns whether the font manager is available.
   * 
   * @return {@code true} if the font manager is available
   */
  public boolean isAvailable();
  
}
