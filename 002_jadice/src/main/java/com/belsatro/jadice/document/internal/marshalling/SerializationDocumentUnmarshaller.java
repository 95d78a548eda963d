/*
 * Reads the bundle that SerializationDocumentMarshaller writes. One ObjectInputStream first yields
 * the DocumentDescriptor and is then passed on, so the descriptor can read the concatenated stream
 * payload that follows it. The lightweight path stops after the descriptor and restores only the
 * document's properties, metadata and name.
 */
package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Default implementation of the {@link DocumentUnmarshaller} interface for
 * {@link Document}s.
 */

public class SerializationDocumentUnmarshaller extends
        AbstractDocumentUnmarshaller {
    private static final Logger LOGGER = LoggerFactory.getLogger(SerializationDocumentMarshaller.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public Document unmarshalLightweight(InputStream in) throws IOException {
        // Reads only the descriptor; the stream payload after it is left unread.
        final ObjectInputStream ois = new ObjectInputStream(in);

        try {
            final BasicDocument document = new BasicDocument();
            final SerializationDocumentMarshaller.DocumentDescriptor desc = (SerializationDocumentMarshaller.DocumentDescriptor) ois
                    .readObject();
            desc.importLightweight(document);
            return document;
        } catch (final ClassNotFoundException e) {
            throw new IOException(
                    "Can't import a serialization-based transfer bundle", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document unmarshal(InputStream in) throws IOException,
            JadiceException {
        // Imports into a new document at index 0, with properties, metadata and name all applied.
        final BasicDocument document = new BasicDocument();
        unmarshal(document, in, 0, true, true, true);

        // The name is also taken from the importedDocumentName property, which the import sets on
        // each placeholder page.
        if (document.getPageCount() > 0) {
            final Page firstPage = document.getPage(0);
            final String docName = (String) firstPage.getProperties().get(
                "importedDocumentName");
            if (null != docName) {
                document.setName(docName);
            }
        }

        return document;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unmarshal(Document document, InputStream in, int atIndex,
            boolean withProps, boolean withMeta) throws IOException,
            JadiceException {
        // The caller's document keeps its own name.
        unmarshal(document, in, atIndex, withProps, withMeta, false);
    }

    public void unmarshal(Document document, InputStream in, int atIndex,
            boolean withProps, boolean withMeta, boolean withName)
            throws IOException, JadiceException {
        // The same ObjectInputStream supplies the descriptor and then the raw stream bytes,
        // matching how marshal writes both through one ObjectOutputStream.
        final ObjectInputStream ois = new ObjectInputStream(in);

        try {
            final SerializationDocumentMarshaller.DocumentDescriptor desc = (SerializationDocumentMarshaller.DocumentDescriptor) ois
                    .readObject();

            LOGGER.info("Importing " + desc.getPageCount()
                    + " pages from a transfer bundle");
            desc.importInto(document, ois, atIndex, withProps, withMeta,
                withName, getReaderControls());
        } catch (final ClassNotFoundException e) {
            // A descriptor class that cannot be loaded is reported as an IOException.
            throw new IOException(
                    "Can't import a serialization-based transfer bundle", e);
        }
    }

}
