/*
 * Imports IntraDOCP page data only when the flavor does not come from the same JVM. Reading the
 * pages is left to DocumentUnmarshallerPageImportHandler, which gets a new
 * SerializationDocumentUnmarshaller on each call.
 */
package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.flavor.IntraDOCPDataFlavor;
import com.belsatro.jadice.document.internal.marshalling.DocumentUnmarshaller;
import com.belsatro.jadice.document.internal.marshalling.SerializationDocumentUnmarshaller;
import com.belsatro.jadice.swing.dnd.ImportParameters;
import com.belsatro.jadice.swing.internal.thumbnailview.dnd.PageImportHandlers;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class IntraDOCPPageImportHandler extends DocumentUnmarshallerPageImportHandler {

	/**
	 * Returns whether this import handler can import the given flavor
	 * 
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor, ImportParameters importParameters) {

		// Acceptance also needs PageImportHandlers to permit at least one bit of mask 3 for the
		// target.
		return IntraDOCPDataFlavor.isIntraDOCPDataFlavor(flavor)
				&& !IntraDOCPDataFlavor.isFromSameJVM(flavor)
				&& 0 != PageImportHandlers.getPermittedImportActions(importParameters, flavor, 3);
	}

	/**
	 * Returns a {@link SerializationDocumentUnmarshaller} always.
	 * 
	 */
	@Override
	protected DocumentUnmarshaller getUnmarshaller(Transferable transferable, DataFlavor flavor,
			ImportParameters importParameters) {

		// The serialization format matches what SerializationDocumentMarshaller writes in
		// IntraDOCPPageExportHandler.
		return new SerializationDocumentUnmarshaller();
	}

}
