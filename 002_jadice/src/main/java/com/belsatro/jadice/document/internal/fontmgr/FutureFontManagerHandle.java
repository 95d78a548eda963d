/*
 * Wraps a pending computation of a font manager and caches the result in a volatile field once it
 * arrives, so later calls skip the future. get waits in 250 ms slices until the value arrives,
 * logging each timeout. isAvailable only checks a finished future with a 1 ms wait. Interruption
 * or a failed computation ends the wait and yields null.
 */
package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.fontmgr.FontManager;
import com.belsatro.jadice.document.fontmgr.FontManagerHandle;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Returns the initialized {@link FontManager}.
 * 
 */
public final class FutureFontManagerHandle implements FontManagerHandle {

  private static final Logger LOG = LoggerFactory.getLogger(FutureFontManagerHandle.class);

  private final Future<FontManagerImpl> future;

  private volatile FontManagerImpl fontManager;

  /**
   * Creates a new instance
   * 
   * @param future
   */
  public FutureFontManagerHandle(Future<FontManagerImpl> future) {
    this.future = future;
  }

  @Override
  public FontManager get() throws RuntimeException {
    return get(true, 250, TimeUnit.MILLISECONDS);
  }

  @Override
  public boolean isAvailable() {
    // The future is queried only once it reports done, so the short timed get does not wait. A
    // failed computation makes this return false.
    return fontManager != null || (future.isDone() && get(false, 1, TimeUnit.MILLISECONDS) != null);
  }

  private FontManager get(boolean block, long timeout, TimeUnit unit) {
    while (fontManager == null) {
      try {
        fontManager = future.get(timeout, unit);
      } catch (InterruptedException iex) {
        LOG.warn("Interrupted while waiting for font manager instance to become available.", iex);
        // Restores the interrupt flag that the caught exception cleared, then gives up waiting.
        Thread.currentThread().interrupt();
        break;
      } catch (ExecutionException exc) {
        LOG.error("Failed to receive font manager instance.", exc);
        break;
      } catch (TimeoutException tex) {
        LOG.info("Still waiting for font manager instance to become available.");
        LOG.debug("Waiting for font manager. Received timeout exception.", tex);
        if (block) {
          continue;
        }
        break;
      }
    }
    return fontManager;
  }
}
