/*
 * Reads the bufferManager preferences from a PreferenceStore, passes them into a
 * BufferManagerConfigurer and installs the result as the global default manager. Failures are
 * logged and switch the default manager off through DefaultBufferManager.setEnabled(false) rather
 * than propagating. Steps run in order: enabled check, sizing and mode settings, optional overflow
 * file, then install.
 */
package com.belsatro.jadice.bm.internal;

import com.belsatro.jadice.bm.BufferManagerConfigurer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.config.PropertiesConfigurer;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.preferences.PreferenceStore;

import java.io.File;

public class BufferManagerPropertiesConfigurer implements PropertiesConfigurer {
  private static final Logger LOG = LoggerFactory
      .getLogger(BufferManagerPropertiesConfigurer.class);

  @Override
  public void configure(PreferenceStore store) {
    boolean bufferManagerEnabled = store.getPreferenceAsBoolean(
        "bufferManager.enabled", true);

    if (!bufferManagerEnabled) {
      DefaultBufferManager.setEnabled(false);
      LOG.info("BufferManager is disabled by configuration.");
      return;
    }

    BufferManagerConfigurer bufferManagerConfigurer = BufferManagerConfigurer
        .configure();
    try {
      // Out-of-range values such as a buffer size outside 4000..1048576, or an enum name that does
      // not match exactly (for example "plain"), throw here and end configuration early.
      bufferManagerConfigurer
          .bufferSize(
              store.getPreferenceAsInt("bufferManager.bufferSize",
                  65536))
          .memoryBuffers(
              store.getPreferenceAsInt("bufferManager.memoryBuffers", 80))
          .fileStoreMode(
              BufferManagerConfigurer.StoreMode.valueOf(store
                  .getPreferenceAsString("bufferManager.fileStoreMode",
                      "PLAIN")))
          .fileStoreStrategy(
              BufferManagerConfigurer.FileStoreStrategy.valueOf(store.getPreferenceAsString(
                  "bufferManager.fileStoreStrategy", "AUTO")));
    } catch (Exception e) {
      DefaultBufferManager.setEnabled(false);
      LOG.error("Can not configure BufferManager. "
          + "The usage of BufferManager functionalities will be disabled.", e);
      return;
    }

    String bufferStoreFileName = store.getPreferenceAsString(
        "bufferManager.bufferStoreFile", null);
    if (bufferStoreFileName != null) {
      try {
        File file = new File(bufferStoreFileName);
        if (!file.exists()) {
          file.createNewFile();
        }

        // A file that exists but is not writable is skipped without logging, so the file store
        // falls back to its no-argument constructor.
        if (file.canWrite()) {
          bufferManagerConfigurer.bufferStoreFile(file);
        }

      } catch (Exception e) {
        // Execution still reaches install below, but getInstance checks the enabled flag first and
        // so returns null.
        DefaultBufferManager.setEnabled(false);
        LOG.error("Can not buffer into file: " + bufferStoreFileName + " "
            + "The usage of BufferManager functionalities will be disabled.", e);
      }
    }

    try {
      bufferManagerConfigurer.install();
    } catch (JadiceException e) {
      DefaultBufferManager.setEnabled(false);
      LOG.error("Can not install BufferManager. "
          + "The usage of BufferManager functionalities will be disabled.", e);
    }
  }
}
