package com.belsatro.jadice.document.internal.fontmgr;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The results of the font indexing process.
 */
public class IndexingResults {
  /**
   * The counters are atomic so that tasks running concurrently can share one instance.
   */
  private final AtomicInteger registeredFonts = new AtomicInteger();

  private final AtomicInteger skippedFontStreamReferences = new AtomicInteger();

  /**
   * This is package-private because the registry increments it before running each task. For
   * SyncFontRegistry, analyzed minus registered minus skipped gives the references that failed or
   * lack an external resource.
   */
  final AtomicInteger streamsAnalyzed = new AtomicInteger();

  /**
   * This is a plain field, not atomic like the counters, and stays 0 unless package code sets it.
   */
  long duration = 0;

  private final Collection<FontStreamReference> fontsMissingExternalResource = Collections
    .synchronizedList(new LinkedList<FontStreamReference>());

  /**
   * Indicates that a font has been successfully registered.
   * 
   * @return The new number of registered fonts.
   */
  public int fontRegistered() {
    return registeredFonts.incrementAndGet();
  }

  /**
   * Indicates that a font has not been registered because no font data could be
   * created for it.
   * 
   * @return The new number of skipped font stream references.
   */
  public int fontSkipped() {
    return skippedFontStreamReferences.incrementAndGet();
  }

  /**
   * @return The number of registered fonts.
   */
  public int getRegisteredFontsCount() {
    return registeredFonts.get();
  }

  /**
   * @return The number of skipped font stream references.
   */
  public int getSkippedFontStreamReferencesCount() {
    return skippedFontStreamReferences.get();
  }

  /**
   * @return The number of analyzed font stream references.
   */
  public int getAnalyzedStreamsCount() {
    return streamsAnalyzed.get();
  }

  /**
   * @return The duration of the indexing process.
   */
  public long getIndexingDuration() {
    return duration;
  }

  /**
   * Adds the specified {@link FontStreamReference} to the collection of
   * references that require an external resource to work.
   */
  public void addFontMissingExternalResource(final FontStreamReference fontStreamReference) {
    this.fontsMissingExternalResource.add(fontStreamReference);
  }

  /**
   * @return A modifiable Collection that contains all Font definitions that
   *         require an external resource to work.
   */
  public Collection<FontStreamReference> getFontsMissingExternalResource() {
    // This returns the live synchronized list, not a copy. Iterating it while tasks may still add
    // to it requires synchronizing on the returned collection.
    return this.fontsMissingExternalResource;
  }

}
