/*
 * Supplies the drag side of moving pages within one document. getExportAction decides whether a
 * drag may start at all. populateTransferDataFlavors offers a reorder flavor bound to the context
 * document only when that action is nonzero. getTransferData then hands out the dragged pages, but
 * only for that flavor and the same document. Results follow the Swing transfer constants: 0 means
 * no action and 2 means move.
 */
package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.auth.ReorderIntent;
import com.belsatro.jadice.document.flavor.AbstractJadiceLocalDataFlavor;
import com.belsatro.jadice.document.flavor.ReorderDataFlavor;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.ExportParameters;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This implementation is used to reorder the pages within the one document of a view. 
 *
 */
public class ReorderPageExportHandler implements ExportHandler<List<Page>> {

	private static final Logger logger = LoggerFactory.getLogger(ReorderPageExportHandler.class);
	
	/* (non-Javadoc)
	* @see com.belsatro.jadice.swing.dnd.ExportHandler#getTransferData(java.lang.Object, java.awt.datatransfer.DataFlavor, com.belsatro.jadice.swing.dnd.ExportParameters)
	*/
	@Override
	public Object getTransferData(final List<Page> selection, final DataFlavor flavor, final ExportParameters context) throws UnsupportedFlavorException {
		// Both checks must pass, so a reorder flavor created for another document is refused with
		// UnsupportedFlavorException.
		if (ReorderDataFlavor.isReorderFlavor(flavor) && AbstractJadiceLocalDataFlavor.isFromSameDocument(flavor, context.getDocument())) {
			// A new list is returned, so later changes to the caller's selection list do not alter
			// the transferred data.
			return new ArrayList<Page>(selection);
		}
		throw new UnsupportedFlavorException(flavor);
	}

	/* (non-Javadoc)
	 * @see com.belsatro.jadice.swing.dnd.ExportHandler#populateTransferDataFlavors(java.lang.Object, com.belsatro.jadice.swing.dnd.ExportParameters)
	 */
	@Override
	public List<? extends DataFlavor> populateTransferDataFlavors(List<Page> dragObject, ExportParameters context) {
		return 0 == getExportAction(dragObject, context) ? Collections.<DataFlavor> emptyList() : Collections.<DataFlavor> singletonList(ReorderDataFlavor.create(context.getDocument()));
	}

	/* (non-Javadoc)
	 * @see com.belsatro.jadice.swing.dnd.ExportHandler#getExportAction(java.lang.Object, com.belsatro.jadice.swing.dnd.ExportParameters)
	 */
	@Override
	public int getExportAction(final List<Page> dragObject, ExportParameters context) {
		if (context.getDocument() == null || dragObject == null || dragObject.isEmpty()) {
			logger.debug("No view, document or selection provided");
			return 0;
		}
		final Document document = context.getDocument();
		// The permission is asked with index -1 and the dragged pages; a refusal yields 0, which
		// leaves populateTransferDataFlavors returning an empty list.
		if (!document.getPermissions().isPermissionGranted(document, new ReorderIntent(-1, dragObject))) {
			logger.debug("Permisson to reorder is not granted");
			return 0;
		}
		// move
		return 2;
	}
}
