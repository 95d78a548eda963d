package com.belsatro.jadice.bm.internal;

import com.belsatro.jadice.bm.BufferManagerConfigurer;
import com.belsatro.util.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The {@link DefaultBufferManager} provides access to a global default
 * {@link BufferManager} instance that is used by the framework.
 *
 */
public class DefaultBufferManager {
  private static BufferManager instance;
  private static AtomicBoolean triedToConfigureDefaultInstance = new AtomicBoolean();
  /**
   * Starts true; configuration can disable it, and resetInstance() enables it again.
   */
  private static AtomicBoolean enabled = new AtomicBoolean(true);

  private DefaultBufferManager() {
    // Avoid instantiation
  }

  /**
   * Returns the default buffer manager to use. A default buffer manager will
   * created if none is currently configured.
   *
   * @return the default buffer manager.
   */
  public static synchronized BufferManager getInstance() {
    if (!isEnabled()) {
      return null;
    }
    // The default configuration is tried only once. After a failed attempt, null is returned until
    // resetInstance() clears the flag.
    if (null == instance && !triedToConfigureDefaultInstance.get()) {
      // do not try to create a default instance more than once
      triedToConfigureDefaultInstance.set(true);
      try {
        // this call configures the default instance using the configurer
        BufferManagerConfigurer.configure().install();
      } catch (Exception e) {
        LoggerFactory.getLogger(DefaultBufferManager.class).warn(
            "Can't create default buffer manager", e);
      }
    }

    return instance;
  }

  /**
   * Sets the default buffer manager to use.
   *
   * @param manager
   *          default buffer manager to use.
   */
  public static void setInstance(final BufferManager manager) {
    DefaultBufferManager.instance = manager;
  }

  /**
   * Enables/disables the {@link BufferManager} usage due to configuration
   * preferences.
   *
   * @param value
   *          <code>true</code> enable the BufferManager, <code>false</code>
   *          disable the BufferManager
   */
  public static void setEnabled(final boolean value) {
    enabled.set(value);
  }

  /**
   * Checks the {@link BufferManager} usage due to configuration preferences.
   *
   * @return <code>true</code> if the {@link BufferManager} is enabled and
   *         usable, <code>false</code> if the the {@link BufferManager} has
   *         been disabled due to configuration.
   */
  public static boolean isEnabled() {
    return enabled.get();
  }

  /**
   * Resets the default buffer manager instance to <code>null</code> and allows
   * the initialization of the {@link BufferManager} and resets it to be enabled
   * again. Subsequent calls to {@link #getInstance()} will re-create the
   * BufferManager instance.
   */
  static void resetInstance() {
    // Clears the instance, re-enables the manager and allows one new default configuration attempt
    // on the next getInstance().
    instance = null;
    setEnabled(true);
    triedToConfigureDefaultInstance.set(false);
  }
}
