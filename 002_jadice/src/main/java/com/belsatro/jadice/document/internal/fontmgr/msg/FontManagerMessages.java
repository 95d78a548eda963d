/*
 * Defines the log message IDs of the font manager component, each carrying its message text in a
 * @LogMessage annotation. Texts containing {0} take one argument when the message is logged.
 * FontLoaderRegistry logs IO_ERROR, STREAM_SEEK0_FAILED and FONT_LOADING_FAILED when loading
 * fails, and checks MISSING_EXTERNAL_FONT_RESOURCE against the ID of a caught JadiceException.
 */
package com.belsatro.jadice.document.internal.fontmgr.msg;

import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.qualified.MessageID;

public enum FontManagerMessages implements MessageID {
                          @LogMessage("I/O error occured while reading the font stream")
                          IO_ERROR,

                          @LogMessage("Failed to reset font stream to its initial position (offset 0). Unable to load font.")
                          STREAM_SEEK0_FAILED,

                          @LogMessage("Font will be ignored and skipped: {0}")
                          FONT_IGNORED_AND_SKIPPED,

                          @LogMessage("Failed to load font: {0}")
                          FONT_LOADING_FAILED,

                          @LogMessage("Failed to lookup jadice font manager cache file")
                          CACHE_FILE_LOOKUP_FAILED,
                          
                          @LogMessage("Failed to compute font manager cache key.")
                          CACHE_KEY_CREATION_FAILED,
                          
                          @LogMessage("Font manager cache file not available.")
                          CACHE_FILE_NOT_AVAILABLE,
                          
                          @LogMessage("Font manager cache file could not be written.")
                          CACHE_FILE_WRITE_FAILED, 
                          
                          @LogMessage("Failed to detect appropriate font loader for font: {0}")
                          FONT_LOADER_DETECTION_FAILED,

                          @LogMessage("Indexing task failed.")
                          INDEXING_TASK_FAILED,

                          /**
                           * When a JadiceException carries this ID, FontLoaderRegistry rethrows it
                           * to the caller instead of logging it and returning null.
                           */
                          @LogMessage("Missing external font resource.")
                          MISSING_EXTERNAL_FONT_RESOURCE;

  /**
   * Every constant reports this same component ID through getComponentID, grouping all the
   * messages under one module.
   */
  public static final String COMPONENT_ID = "DOCP.MODULE.FONTMANAGER";

  public String getComponentID() {
    return COMPONENT_ID;
  }
}
