/*
 * Turns one font stream reference into font data through the font manager, registers it, and
 * records the outcome in a results object supplied by the caller. call() is the only entry point.
 * Non-null data is registered and counted as registered, null data is counted as skipped, a
 * missing-external-resource failure is recorded by its reference, and any other exception is
 * logged. Failures never propagate out of call(); it returns null instead.
 */
package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.fontmgr.msg.FontManagerMessages;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

/**
 * The task responsible for processing a single {@link FontStreamReference}
 */
public class IndexFontTask implements Task<FontData> {

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(IndexFontTask.class);

  private final FontStreamReference fontStreamReference;

  private final FontManagerImpl fontManager;

  private final IndexingResults results;

  IndexFontTask(final FontManagerImpl fontManager, final FontStreamReference fontStreamRef,
      final IndexingResults results) {
    if (fontManager == null)
      throw new IllegalArgumentException("fontManager must not be null");
    if (fontStreamRef == null)
      throw new IllegalArgumentException("fontStreamReference must not be null");
    if (results == null)
      throw new IllegalArgumentException("results must not be null");

    this.fontManager = fontManager;
    this.fontStreamReference = fontStreamRef;
    this.results = results;
  }

  @Override
  public FontData call() throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("processing: " + getFontStreamDetails());

    try {
      // Null here means no font data could be created for the stream, which leads to the skipped
      // branch.
      final FontData fontData = fontManager.createFontData(fontStreamReference);

      if (fontData != null) {
        // Registering before counting means a failure inside register jumps to the catch blocks
        // and is never counted as registered.
        fontManager.register(fontData);
        results.fontRegistered();
        if (LOG.isDebugEnabled())
          LOG.debug("added: " + getFontStreamDetails());
      } else {
        results.fontSkipped();
        if (LOG.isDebugEnabled())
          LOG.debug("skipped: " + getFontStreamDetails());
      }

      return fontData;
    } catch (final JadiceException e) {
      // Only this message ID is collected for the caller; a JadiceException with any other ID is
      // just logged.
      if (e.getMessageID().equals(FontManagerMessages.MISSING_EXTERNAL_FONT_RESOURCE)) {
        results.addFontMissingExternalResource(fontStreamReference);
      } else {
        logError(e);
      }
    } catch (final Exception e) {
      logError(e);
    }

    return null;
  }

  private void logError(final Exception e) {
    // Both branches log at warn level; the exception and its stack trace are passed only when
    // debug is enabled.
    if (LOG.isDebugEnabled())
      LOG.warn(FontManagerMessages.FONT_IGNORED_AND_SKIPPED, e, fontStreamReference.getName());
    else
      LOG.warn(FontManagerMessages.FONT_IGNORED_AND_SKIPPED, fontStreamReference.getName());

  }

  private String getFontStreamDetails() {
    return fontStreamReference.getName() + "(" + fontStreamReference + ")";
  }
}
