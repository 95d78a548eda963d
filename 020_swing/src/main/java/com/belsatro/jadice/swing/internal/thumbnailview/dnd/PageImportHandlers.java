/*
 * Decides which drag-and-drop actions a page import may use on its target document. The requested
 * actions pass through unchanged only when a target document and a matched flavor exist and the
 * document's permissions grant both an import intent and an add-pages intent at the target index.
 * Any failed check returns ACTION_NONE and logs the reason at debug level.
 */
package com.belsatro.jadice.swing.internal.thumbnailview.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.auth.AddPagesIntent;
import com.belsatro.jadice.document.auth.ImportIntent;
import com.belsatro.jadice.swing.dnd.ImportParameters;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;

/**
 * Helper for the page import handlers
 *
 */
public final class PageImportHandlers
{
  private static final Logger LOG = LoggerFactory.getLogger(PageImportHandlers.class);

  private PageImportHandlers()
  {
    // utility class
  }

  /**
   * Returns the requested actions if importing and adding pages is permitted for the target document, otherwise
   * {@link DnDConstants#ACTION_NONE}.
   */
  public static int getPermittedImportActions(ImportParameters params, DataFlavor matchedFlavor, int permittedActions)
  {
    final Document document = params.getTargetDocument();

    if (document == null)
    {
      // The level check skips building the hex and concatenated message when debug output is off.
      if (LOG.isDebugEnabled())
        LOG.debug("Unable to grant import actions since document instance is null. Requested actions: 0x" +
          Integer.toHexString(permittedActions) + ", DataFlavor: " + matchedFlavor);

      return DnDConstants.ACTION_NONE;
    }

    if (matchedFlavor == null)
    {
      if (LOG.isDebugEnabled())
        LOG.debug("Unable to grant import actions since DataFlavor instance is null. Requested actions: 0x" +
          Integer.toHexString(permittedActions) + ", Document: " + document);

      return DnDConstants.ACTION_NONE;
    }

    // Import is checked before adding pages, and both must be granted: an import grant with a
    // refused add-pages intent still yields ACTION_NONE.
    if (!document.getPermissions().isPermissionGranted(document,
      new ImportIntent(params.getTargetIndex(), matchedFlavor)))
    {
      LOG.debug("Permisson to import is not granted");
      return DnDConstants.ACTION_NONE;
    }

    if (!document.getPermissions().isPermissionGranted(document, new AddPagesIntent(params.getTargetIndex())))
    {
      LOG.debug("Permisson to add pages is not granted");
      
      return DnDConstants.ACTION_NONE;
    }

    // The mask is not narrowed, so a requested copy-or-move mask comes back as both actions.
    return permittedActions;
  }
}
