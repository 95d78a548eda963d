/*
 * Exports a page selection as IntraDOCP data: the pages are marshalled with a serialization
 * marshaller, and an InputStream over the result is returned. getExportAction returns 0 when the
 * document is missing, the selection is null or empty, or export is denied. It returns 1 when
 * removing pages is denied and 3 otherwise. populateTransferDataFlavors offers the single
 * IntraDOCP flavor whenever that action is non-zero. getTransferData serves the flavor only when
 * it reports coming from the same JVM.
 */
package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.auth.ExportIntent;
import com.belsatro.jadice.document.auth.RemovePagesIntent;
import com.belsatro.jadice.document.flavor.IntraDOCPDataFlavor;
import com.belsatro.jadice.document.internal.marshalling.DocumentMarshaller;
import com.belsatro.jadice.document.internal.marshalling.SerializationDocumentMarshaller;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.ExportParameters;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class IntraDOCPPageExportHandler implements ExportHandler<List<Page>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(IntraDOCPPageExportHandler.class);

	/**
	 * One marshaller instance is shared by every getTransferData call on this handler.
	 */
	private final DocumentMarshaller bundleMarshaller = new SerializationDocumentMarshaller();

	public Object getTransferData(List<Page> l, DataFlavor flavor, ExportParameters exportParameters)
			throws UnsupportedFlavorException {

		if (IntraDOCPDataFlavor.isIntraDOCPDataFlavor(flavor) && IntraDOCPDataFlavor.isFromSameJVM(flavor)) {
			try {
				try {
					// A temporary file is tried first; a SecurityException anywhere in this block
					// falls back to marshalling into memory.
					File tmp = File.createTempFile("jadice-dnd-tmp-", ".dat");
					FileOutputStream fos = new FileOutputStream(tmp);
					LOGGER.debug("Marshalling selection to " + tmp.getAbsolutePath());
					try {
						// On failure the stream is closed and the file deleted, even if close
						// throws, then the error is rethrown to the outer handler, which logs it
						// and returns null.
						bundleMarshaller.marshal(exportParameters.getDocument(), l, fos);
					} catch (IOException e) {
						try {
							fos.close();
						} finally {
							tmp.delete();
						}
						throw e;
					}
					fos.close();

					// The file cannot be deleted now because the returned stream still reads from
					// it, so it is only marked for deletion at JVM exit.
					FileInputStream fis = new FileInputStream(tmp);
					tmp.deleteOnExit();
					return fis;

				} catch (SecurityException e1) {
					// In this fallback the whole marshalled bundle is held in memory as one byte
					// array.
					LOGGER.debug("Marshalling selection to memory");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bundleMarshaller.marshal(exportParameters.getDocument(), l, bos);
					bos.close();
					return new ByteArrayInputStream(bos.toByteArray());
				}

			} catch (IOException e) {
				// An I/O failure yields null instead of an exception.
				LOGGER.error("Can't export transfer bundle", e);
				return null;
			}

		} else {
			// Reached for any flavor that is not IntraDOCP or not from the same JVM.
			throw new UnsupportedFlavorException(flavor);
		}
	}

	public List<? extends DataFlavor> populateTransferDataFlavors(List<Page> pages,
			ExportParameters exportParameters) {

		// The flavor is offered exactly when getExportAction is non-zero.
		return 0 == getExportAction(pages, exportParameters) ? Collections.<DataFlavor> emptyList()
				: Collections.<DataFlavor> singletonList(IntraDOCPDataFlavor.get());
	}

	public int getExportAction(List<Page> l, ExportParameters exportParameters) {

		if (null == exportParameters.getDocument() || null == l || l.isEmpty()) {
			LOGGER.debug("No view, document or selection provided");
			return 0;
		}

		Document doc = exportParameters.getDocument();
		IntraDOCPDataFlavor newFlavor = IntraDOCPDataFlavor.get();

		// The permission check receives the IntraDOCP flavor instance, so a policy can decide per
		// flavor.
		if (!doc.getPermissions().isPermissionGranted(doc, new ExportIntent(l, newFlavor))) {
			LOGGER.debug("Permisson to export is not granted");
			return 0;
		}

		// A refused remove permission only narrows the result from 3 to 1; it does not block the
		// export.
		if (!doc.getPermissions().isPermissionGranted(doc, new RemovePagesIntent(l))) {
			LOGGER.debug("Permisson to remove pages is not granted, just a copy action is possible.");
			return 1;
		}

		return 3;
	}
}
