/*
 * Performs the drop side of moving pages inside one document. getImportActionForFlavor accepts
 * only a reorder flavor from the target document, and only with reorder permission at the target
 * index; isDataFlavorSupported reduces that to yes or no. importData walks the offered flavors and
 * takes the first one whose action overlaps the requested operations. It then checks permission
 * again with the actual pages and moves them under the page list's write lock.
 */
package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.auth.ReorderIntent;
import com.belsatro.jadice.document.flavor.AbstractJadiceLocalDataFlavor;
import com.belsatro.jadice.document.flavor.ReorderDataFlavor;
import com.belsatro.jadice.swing.dnd.ImportHandler;
import com.belsatro.jadice.swing.dnd.ImportParameters;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

/**
 * This implementation is used to reorder the pages within the one document of a view. 
 * 
 */
public class ReorderPageImportHandler implements ImportHandler {

	private static final Logger logger = LoggerFactory.getLogger(ReorderPageImportHandler.class);
	
	/* (non-Javadoc)
	 * @see com.belsatro.jadice.swing.dnd.ImportHandler#importData(java.awt.datatransfer.Transferable, int, com.belsatro.jadice.swing.dnd.ImportParameters)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean importData(Transferable data, int operations, ImportParameters parameters) throws IOException, UnsupportedFlavorException {
		for (final DataFlavor flavor : data.getTransferDataFlavors()) {
			// A flavor whose permission check fails falls through to the next flavor; if none
			// succeeds, false is returned.
			if ((getImportActionForFlavor(flavor, parameters) & operations) != 0) {
				final List<Page> selection = (List<Page>) data.getTransferData(flavor);
				final Document targetDocument = parameters.getTargetDocument();
				if (targetDocument.getPermissions().isPermissionGranted(targetDocument, new ReorderIntent(parameters.getTargetIndex(), selection))) {
					final EventList<Page> pages = targetDocument.getPages();
					// The write lock is taken before the index lookups, so no other writer can
					// shift the list between indexOf, set and add. It is released in the finally
					// block even when a mutation throws.
					pages.getReadWriteLock().writeLock().lock();
					int targetIndex = parameters.getTargetIndex();
					try {
						for (final Page p : selection) {
							final int sourceIndex = pages.indexOf(p);
							if (sourceIndex >= 0) {
								// The old slot is overwritten with a placeholder rather than
								// removed, so later entries keep their indices and targetIndex
								// still points where intended. Example: pages A,B,C,D with A moved
								// to index 3 become placeholder,B,C,D and then
								// placeholder,B,C,A,D. A page not found in the list is only
								// inserted.
								pages.set(sourceIndex, new DummyPage());
							}
							pages.add(targetIndex++, p);
						}
					} finally {
						pages.getReadWriteLock().writeLock().unlock();
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor dataFlavor, ImportParameters parameters) {
		return 0 != getImportActionForFlavor(dataFlavor, parameters);
	}

	/* (non-Javadoc)
	 * @see com.belsatro.jadice.swing.dnd.ImportHandler#getImportActionForFlavor(java.awt.datatransfer.DataFlavor, com.belsatro.jadice.swing.dnd.ImportParameters)
	 */
	@Override
	public int getImportActionForFlavor(final DataFlavor dataFlavor, final ImportParameters parameters) {
		if (dataFlavor == null || parameters.getTargetDocument() == null) {
			logger.debug("No  view or document provided");
			return 0;
		}
		final Document targetDocument = parameters.getTargetDocument();
		if (!ReorderDataFlavor.isReorderFlavor(dataFlavor) || !AbstractJadiceLocalDataFlavor.isFromSameDocument(dataFlavor, targetDocument)) {
			return 0;
		}
		if (!targetDocument.getPermissions().isPermissionGranted(targetDocument, new ReorderIntent(parameters.getTargetIndex()))) {
			logger.debug("Permisson to reorder is not granted");
			return 0;
		}
		// move
		return 2;
	}
}
