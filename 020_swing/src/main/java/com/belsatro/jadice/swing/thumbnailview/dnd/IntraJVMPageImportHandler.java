/*
 * Inserts pages transferred as JVM-local lists from another document directly into the target
 * document's page EventList. importData walks the transferable's flavors in order and stops at the
 * first one whose permitted actions overlap the requested action and whose pages the document lets
 * it add. getImportActionForFlavor accepts only JVM-local flavors that are not from the target
 * document, and leaves permission to PageImportHandlers with mask 1073741827.
 */
package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.auth.AddPagesIntent;
import com.belsatro.jadice.document.flavor.AbstractJadiceLocalDataFlavor;
import com.belsatro.jadice.document.flavor.JVMLocalDataFlavor;
import com.belsatro.jadice.swing.dnd.ImportHandler;
import com.belsatro.jadice.swing.dnd.ImportParameters;
import com.belsatro.jadice.swing.internal.thumbnailview.dnd.PageImportHandlers;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

public class IntraJVMPageImportHandler implements ImportHandler {

  private static final Logger logger = LoggerFactory.getLogger(IntraJVMPageImportHandler.class);

  /**
   * Imports the given data into the {@link ImportParameters#getTargetDocument() target document}.
   * 
   */
  public boolean importData(Transferable transferable, int action, ImportParameters importParameters) throws UnsupportedFlavorException, IOException {

    for (DataFlavor f : transferable.getTransferDataFlavors()) {
      // Flavors with no action bits in common with the requested action are skipped.
      if ((getImportActionForFlavor(f, importParameters) & action) == 0) {
        continue;
      }
      logger.debug("Importing pages from different document");

      // The cast matches IntraJVMPageExportHandler, which delivers an ArrayList of Page.
      @SuppressWarnings("unchecked")
      List<Page> pages = (List<Page>) transferable.getTransferData(f);

      Document doc = importParameters.getTargetDocument();

      // If adding is denied, the loop tries the next flavor; false is returned only when no flavor
      // succeeds.
      if (doc.getPermissions().isPermissionGranted(doc, new AddPagesIntent(importParameters.getTargetIndex(), pages))) {
        EventList<Page> pageList = doc.getPages();

        // The write lock is held across every replace and insert so other users of the lock see
        // the import as one unit.
        pageList.getReadWriteLock().writeLock().lock();
        int index = importParameters.getTargetIndex();
        try {
          for (Page p : pages) {
            // A page already in the target list is replaced by a DummyPage instead of removed, so
            // positions before the insertion point and the running index do not shift.
            int pageIndex = pageList.indexOf(p);
            if (pageIndex >= 0) {
              pageList.set(pageIndex, new ImportHandler.DummyPage());
            }
            // The index advances so the pages keep their order: target index 2 with pages A and B
            // puts A at 2 and B at 3.
            pageList.add(index++, p);
          }
        } finally {
          pageList.getReadWriteLock().writeLock().unlock();
        }

        return true;
      }
    }
    return false;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor, ImportParameters importParameters) {

    return 0 != getImportActionForFlavor(flavor, importParameters);
  }

  public int getImportActionForFlavor(DataFlavor flavor, ImportParameters importParameters) {

    if (null == flavor || null == importParameters.getTargetDocument()) {
      logger.debug("No flavor or document provided");
      return 0;
    }

    Document doc = importParameters.getTargetDocument();

    // Flavors from the target document itself return 0, leaving them to other handlers.
    return (JVMLocalDataFlavor.isJVMLocalDataFlavor(flavor) && !AbstractJadiceLocalDataFlavor.isFromSameDocument(flavor, doc)) ? PageImportHandlers
        .getPermittedImportActions(importParameters, flavor, 1073741827) : 0;

  }
}
