package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndexer;
import com.belsatro.jadice.document.internal.fontmgr.idx.FontRegistry;

import java.util.Collection;

/**
 * {@link FontStreamReferencesIndexer} uses a collection of {@link FontStreamReference}s to
 * register them in an {@link FontRegistry}.
 * 
 */
public class FontStreamReferencesIndexer implements FontIndexer {

  private final Collection<FontStreamReference> fontStreamReferences;

  /**
   * Creates a new {@link FontStreamReferencesIndexer} for a collection of {@link FontStreamReference}s.
   * 
   * @param fontStreamReferences
   */
  public FontStreamReferencesIndexer(Collection<FontStreamReference> fontStreamReferences) {
    // The collection is not copied; later changes to it affect collect.
    this.fontStreamReferences = fontStreamReferences;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void collect(FontRegistry registry) {
    // This only guards iteration if code that modifies the collection locks on the same object.
    synchronized (fontStreamReferences) {
      for (FontStreamReference fontStreamReference : fontStreamReferences) {
        registry.registerFont(fontStreamReference);
      }
    }
  }
}
