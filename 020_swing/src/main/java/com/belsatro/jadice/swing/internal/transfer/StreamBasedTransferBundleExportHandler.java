/*
 * Exports a list of pages for drag and drop within the same JVM, using the IntraDOCP data flavor.
 * getExportAction decides between no action, copy only, and copy-or-move, based on the document,
 * the selection and two permission checks. populateTransferDataFlavors offers the flavor only when
 * some action is allowed. getTransferData serializes the pages into a temp file and returns a
 * stream over it, or marshals into memory when temp files are refused by a SecurityException.
 */
package com.belsatro.jadice.swing.internal.transfer;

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
import java.awt.dnd.DnDConstants;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * This {@link ExportHandler} creates streamed DnD.
 */
public class StreamBasedTransferBundleExportHandler 
	implements ExportHandler<List<Page>> {
	private static final Logger LOGGER
		= LoggerFactory.getLogger( StreamBasedTransferBundleExportHandler.class );

	private final DocumentMarshaller bundleMarshaller 
		= new SerializationDocumentMarshaller();

	@Override
	public Object getTransferData( 
			final List<Page> pages, 
			final DataFlavor dataFlavor, 
			final ExportParameters exportParameters) 
		throws UnsupportedFlavorException {
		// Both checks must pass: the flavor must be IntraDOCP and must come from this JVM; any
		// other request is rejected.
		if ( 
				! ( 
						IntraDOCPDataFlavor.isIntraDOCPDataFlavor(dataFlavor) && 
						IntraDOCPDataFlavor.isFromSameJVM(dataFlavor)
					)
			)
		{
			throw new UnsupportedFlavorException(dataFlavor);
		}
		try {
			try {
				final File tmpFile = this.createTmpFile(pages, exportParameters);
				
				// The stream is opened before deleteOnExit, so the reader can consume the file and
				// it is removed only when the JVM exits.
				final FileInputStream fis = new FileInputStream(tmpFile);
				tmpFile.deleteOnExit();
				return fis;
			} catch ( final SecurityException se ) {
				// no temp file allowed, marshal into memory instead
				LOGGER.debug("Marshalling selection to memory");

				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				this.bundleMarshaller.marshal( exportParameters.getDocument(), pages, baos);
				baos.close();
				return new ByteArrayInputStream(baos.toByteArray());
			}

		} catch ( final IOException ioe ) {
			LOGGER.error("Can't export transfer bundle", ioe );
			// Marshalling or file failures are logged and turned into a null transfer result
			// instead of an exception.
			return null;
		}
	}

	private File createTmpFile( final List<Page> pages,
			final ExportParameters exportParameters)
		throws IOException, FileNotFoundException {
		
		final File tmpFile = File.createTempFile("jadice-dnd-tmp-", ".dat");
		final FileOutputStream fos = new FileOutputStream(tmpFile);
		
		LOGGER.debug("Marshalling selection to "+tmpFile.getAbsolutePath());

		// Set only after marshal returns, so a failure deletes the partial temp file after the
		// stream is closed.
		boolean written = false;
		try {
			this.bundleMarshaller.marshal( exportParameters.getDocument(), pages, fos);
			written = true;
		} finally {
			try {
				fos.close();
			} finally {
				if ( !written ) {
					tmpFile.delete();
				}
			}
		}
		return tmpFile;
	}

	@Override
	public List<? extends DataFlavor> populateTransferDataFlavors( 
			final List<Page> t, 
			final ExportParameters exportParameters ) {
		// ACTION_NONE is 0, so no flavor is offered when getExportAction refuses the export.
		return 
				0 == this.getExportAction(t, exportParameters) ? 
						Collections.<DataFlavor>emptyList() : 
						Collections.<DataFlavor>singletonList(
								IntraDOCPDataFlavor.get());
	}

	@Override
	public int getExportAction( 
			final List<Page> pages, 
			final ExportParameters exportParameters ) {
		// A missing document or a null or empty selection yields no action before any permission
		// is checked.
		if ( exportParameters.getDocument() == null || pages == null || pages.isEmpty() ) {
			LOGGER.debug("No view, document or selection provided");
			return DnDConstants.ACTION_NONE;
		}
		
		final Document doc = exportParameters.getDocument();
		final IntraDOCPDataFlavor flavor = IntraDOCPDataFlavor.get();
		if (!doc.getPermissions().isPermissionGranted( doc, new ExportIntent(pages, flavor))) {
			LOGGER.debug("Permisson to export is not granted");
			return DnDConstants.ACTION_NONE;
		}
		// Moving implies removing the dragged pages from the source document, so without that
		// permission only a copy is offered.
		if (!doc.getPermissions().isPermissionGranted( doc, new RemovePagesIntent(pages))) {
			LOGGER.debug("Permisson to remove pages is not granted, just a copy action is possible.");
			return DnDConstants.ACTION_COPY;
		}
		return DnDConstants.ACTION_COPY_OR_MOVE;
	}
}
