/*
 * Exports a page selection within the JVM by handing over the Page objects themselves, under a
 * JVMLocalDataFlavor created for the source document. getTransferData serves only a JVM-local
 * flavor from the same document as the export parameters. getExportAction returns 0 when there is
 * nothing to export or export is denied, and otherwise one of two masks depending on remove
 * permission. populateTransferDataFlavors offers a freshly created flavor when that action is
 * non-zero.
 */
package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.auth.ExportIntent;
import com.belsatro.jadice.document.auth.RemovePagesIntent;
import com.belsatro.jadice.document.flavor.AbstractJadiceLocalDataFlavor;
import com.belsatro.jadice.document.flavor.JVMLocalDataFlavor;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.ExportParameters;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IntraJVMPageExportHandler implements ExportHandler<List<Page>> {

  private static final Logger logger = LoggerFactory.getLogger(IntraJVMPageExportHandler.class);

  public Object getTransferData(List<Page> l, DataFlavor flavor, ExportParameters exportParameters) throws UnsupportedFlavorException {

    if (JVMLocalDataFlavor.isJVMLocalDataFlavor(flavor) && AbstractJadiceLocalDataFlavor.isFromSameDocument(flavor, exportParameters.getDocument())) {
      // The new list copies only references, so later changes to the selection list do not affect
      // the transfer, but the Page instances are shared.
      return new ArrayList<Page>(l);
    }
    throw new UnsupportedFlavorException(flavor);
  }

  public List<? extends DataFlavor> populateTransferDataFlavors(List<Page> pages, ExportParameters exportParameters) {
    // The offered flavor is created anew from the document on each call.
    return 0 == getExportAction(pages, exportParameters) ? Collections.<DataFlavor> emptyList() : Collections.<DataFlavor> singletonList(JVMLocalDataFlavor
        .create(exportParameters.getDocument()));

  }

  public int getExportAction(List<Page> l, ExportParameters exportParameters) {

    if (null == exportParameters.getDocument() || null == l || l.isEmpty()) {
      logger.debug("No document or selection provided");
      return 0;
    }

    Document doc = exportParameters.getDocument();
    // The flavor is built here only to describe the export in the permission check.
    JVMLocalDataFlavor newFlavor = JVMLocalDataFlavor.create(doc);

    if (!doc.getPermissions().isPermissionGranted(doc, new ExportIntent(l, newFlavor))) {
      logger.debug("Permisson to export is not granted");
      return 0;
    }

    // 1073741826 is 1073741824 + 2; the extra bit 2 is set only when removing the pages is
    // permitted.
    return doc.getPermissions().isPermissionGranted(doc, new RemovePagesIntent(l)) ? 1073741826 : 1073741824;

  }

}
