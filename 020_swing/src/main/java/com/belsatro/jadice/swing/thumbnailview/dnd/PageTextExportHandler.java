/*
 * Offers the text of the selected pages as String and plain-unicode text flavors, gathered page by
 * page from the TextContentService singleton. populateTransferDataFlavors lists whichever of the
 * two flavors the document permits. getExportAction returns 1 if at least one is offered, else 0.
 * getTransferData accepts any text flavor for a non-empty selection and converts the joined text
 * through SelectedTextExportHandler.textForFlavor.
 */
package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.auth.ExportIntent;
import com.belsatro.jadice.document.text.TextContentService;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.ExportParameters;
import com.belsatro.jadice.swing.dnd.SelectedTextExportHandler;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ExportHandler which provides the text for the selected pages encoded as {@link DataFlavor#stringFlavor} and {@link DataFlavor#getTextPlainUnicodeFlavor()}.
 * <p>
 * There needs to be an instance of the {@link TextContentService} available for this exporter to function properly.
 * 
 */
public class PageTextExportHandler implements ExportHandler<List<Page>> {

	private static final Logger logger = LoggerFactory.getLogger(PageTextExportHandler.class);

	/**
	 * Fetched once in the constructor, so the same instance is both permission-checked and
	 * offered.
	 */
	private final DataFlavor textPlainUnicodeFlavor;

	public PageTextExportHandler() {
	  textPlainUnicodeFlavor = DataFlavor.getTextPlainUnicodeFlavor();
	}
	
	public Object getTransferData(List<Page> selection, DataFlavor flavor, ExportParameters exportParameters)
			throws UnsupportedFlavorException {
		// Any text-type flavor passes here, not only the two offered, and the permissions are not
		// checked again.
		if (flavor.isFlavorTextType() && null != selection && !selection.isEmpty()) {
			return SelectedTextExportHandler.textForFlavor(extractText(selection), flavor);
		}

		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Extracts the text from the currently selected pages. See {@link TextContentService}.
	 * 
	 * @return concatenated strings
	 */
	private String extractText(List<Page> selection) {

		// Each page's selected text is followed by a newline, and pages with no selection are
		// skipped: texts "ab", none, "cd" give "ab\ncd\n".
		logger.debug("Extracting text from " + selection.size() + " page(s)");

		final StringBuilder clipboardText = new StringBuilder();

		for (Page page : selection) {
		  final Selection selection1 = TextContentService.getInstance().getSelection(page);
		  if(null != selection1) {
		    clipboardText.append(selection1.getSelectedText()).append("\n");
		  }
		}

		return clipboardText.toString();
	}

	public List<DataFlavor> populateTransferDataFlavors(List<Page> selection, ExportParameters exportParameters) {

		// An empty list here also makes getExportAction return 0.
		if (null == exportParameters.getDocument() || null == selection || selection.isEmpty()
				|| TextContentService.getInstance() == null) {
			logger.debug("No document or selection provided");
			return Collections.emptyList();
		}

		if (TextContentService.getInstance() == null) {
			logger.debug("No TextContentService available, cannot export the pages' text");
			return Collections.emptyList();
		}

		List<DataFlavor> l = new ArrayList<DataFlavor>();

		// add string flavor
		Document doc = exportParameters.getDocument();

		// The two flavors are checked independently, so neither, either or both may be offered.
		if (!doc.getPermissions().isPermissionGranted(doc, new ExportIntent(selection, DataFlavor.stringFlavor))) {
			logger.debug("Permisson to export as " + DataFlavor.stringFlavor + " is not granted");
		} else {
			l.add(DataFlavor.stringFlavor);
		}

		// add text plain unicode type
		if (!doc.getPermissions().isPermissionGranted(doc, new ExportIntent(selection, textPlainUnicodeFlavor))) {
		  logger.debug("Permisson to export as " + textPlainUnicodeFlavor + " is not granted");
		} else {
		  l.add(textPlainUnicodeFlavor);
		}

		return l;

	}

	public int getExportAction(List<Page> selection, ExportParameters exportParameters) {

		// 1 whenever at least one flavor is offered, regardless of which one.
		return populateTransferDataFlavors(selection, exportParameters).isEmpty() ? 0 : 1;

	}

}
