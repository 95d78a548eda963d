package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.auth.AddPagesIntent;
import com.belsatro.jadice.document.internal.marshalling.DocumentUnmarshaller;
import com.belsatro.jadice.document.read.DefaultReaderControls;
import com.belsatro.jadice.document.read.ReaderControls;
import com.belsatro.jadice.swing.dnd.ImportHandler;
import com.belsatro.jadice.swing.dnd.ImportParameters;
import com.belsatro.jadice.swing.internal.thumbnailview.dnd.PageImportHandlers;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Implements an {@link ImportHandler} that reads from the dragged data using
 * an {@link DocumentUnmarshaller}; the subclass defines the type of unmarshaller.
 * Uses various forms of representation to transfer data, such as byte buffers,
 * input streams, files or URLs.
 * 
 */
public abstract class DocumentUnmarshallerPageImportHandler implements ImportHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(IntraDOCPPageImportHandler.class);

  /** The reader controls that are to be used while reading the document contents */
  private ReaderControls readerControls = new DefaultReaderControls();

  /**
   * @see com.belsatro.jadice.swing.dnd.ImportHandler#importData(java.awt.datatransfer.Transferable,
   *      int,
   *      com.belsatro.jadice.swing.dnd.ImportParameters)
   */
  @Override
  public boolean importData(final Transferable data, int allowedActions, ImportParameters params) throws IOException,
      UnsupportedFlavorException {
    // find matching flavor
    for (final DataFlavor flavor : data.getTransferDataFlavors()) {
      // The first flavor in the transferable's order whose permitted actions overlap
      // allowedActions is used. All later flavors are ignored.
      if ((getImportActionForFlavor(flavor, params) & allowedActions) != 0) {
        // good!! We have found a supported flavor
        final InputStream inputStream = getTransferDataAsStream(data, flavor);
        // parse document in background thread
        final Document targetDocument = params.getTargetDocument();
        // The stream is opened on the calling thread, and this scope owns closing it. It is closed
        // after both success and failure.
        ThreadPoolTaskService.getDefault().getExecutor(new TaskScope<Object>() {
          @Override
          public void taskCompleted(Object result) {
            try {
              inputStream.close();
            } catch (IOException e) {
              LOGGER.error("Can't close stream during DnD transfer", e);
            }
          }

          @Override
          public void taskFailed(Task<Object> task, Throwable throwable) {
            LOGGER.error("DnD import failed", throwable);
            try {
              inputStream.close();
            } catch (IOException e) {
              LOGGER.error("Can't close stream during DnD transfer", e);
            }
          }
        }, 4).execute(new Task<Object>() {
          @Override
          public Object call() throws Exception {
            BasicDocument createdDocument = new BasicDocument();
            DocumentUnmarshaller unmarshaller = getUnmarshaller(data, flavor, params);
            unmarshaller.setReaderControls(getReaderControls());
            unmarshaller.unmarshal(createdDocument, inputStream, 0, false, false);

            Document importedDocument = beforeImportDocument(createdDocument);

            // The permission check needs the parsed pages, so it runs in the background after
            // unmarshalling. If it is denied, the parsed document is discarded and only a warning
            // is logged.
            if (!targetDocument.getPermissions().isPermissionGranted(targetDocument,
                new AddPagesIntent(params.getTargetIndex(), importedDocument.getPages()))) {
              LOGGER.warn("Permission to add these pages is not granted.");
              return null;
            }

            EventList pages = targetDocument.getPages();
            // The write lock spans the whole insert, so readers holding the read lock never see a
            // partly added batch.
            pages.getReadWriteLock().writeLock().lock();
            try {
              pages.addAll(params.getTargetIndex(), importedDocument.getPages());
            } finally {
              pages.getReadWriteLock().writeLock().unlock();
            }
            return null;
          }
        });
        // True only means the import task was queued. Parse and permission failures surface in the
        // log alone.
        return true;
      }
    }
    // No offered flavor yields an action within allowedActions.
    return false;
  }

  /**
   * The callback is invoked after the document to import has been created and
   * prior to it actually being added to the target document's pages.
   * <p>
   * Note that the document is actually not added to the target document but
   * just the pages contained in it.
   * <p>
   * The default implementation just returns the passed in document.
   * 
   * @param document
   *          the just imported document's structural representation
   * @return the document to be imported
   */
  protected Document beforeImportDocument(Document document) {
    return document;
  }

  /**
   * Returns an {@link InputStream} that allows access to the data represented
   * by the transferable via the given flavor.
   */
  protected InputStream getTransferDataAsStream(final Transferable data, final DataFlavor flavor)
      throws UnsupportedFlavorException, IOException {
    // get and return appropriate InputStream
    if (flavor.isRepresentationClassByteBuffer()) {
      ByteBuffer buffer = (ByteBuffer) data.getTransferData(flavor);
      // The whole backing array is read, independent of the buffer's position and limit. A buffer
      // without an accessible array throws here.
      return new ByteArrayInputStream(buffer.array());
    } else if (flavor.isRepresentationClassInputStream()) {
      return (InputStream) data.getTransferData(flavor);
    } else if (flavor.getRepresentationClass().equals(File.class)) {
      File file = (File) data.getTransferData(flavor);
      return new FileInputStream(file);
    } else if (flavor.getRepresentationClass().equals(URL.class)) {
      URL url = (URL) data.getTransferData(flavor);
      return url.openStream();
    } else {
      throw new UnsupportedFlavorException(flavor);
    }
  }

  /**
   * Gets an instance of an unmarshaller. May still be configured by the
   * caller.
   */
  protected abstract DocumentUnmarshaller getUnmarshaller(final Transferable data, final DataFlavor flavor,
      final ImportParameters params);

  /** @see ImportHandler#getImportActionForFlavor(DataFlavor, ImportParameters) */
  @Override
  public int getImportActionForFlavor(DataFlavor flavor, final ImportParameters params) {
    // A missing target document makes every flavor unsupported.
    if (null == flavor || null == params.getTargetDocument()) {
      LOGGER.debug("No flavor or document provided");
      return DnDConstants.ACTION_NONE;
    }

    if (!isDataFlavorSupported(flavor, params)) {
      return DnDConstants.ACTION_NONE;
    }

    // this transfer handler supports MOVE and COPY
    return PageImportHandlers.getPermittedImportActions(params, flavor, DnDConstants.ACTION_COPY_OR_MOVE);
  }

  /**
   * Gets the {@link ReaderControls} that are to be used while reading the
   * document contents.
   */
  public ReaderControls getReaderControls() {
    return readerControls;
  }

  /**
   * Sets the {@link ReaderControls} that are to be used while reading the
   * document contents.
   */
  public void setReaderControls(ReaderControls readerControls) {
    this.readerControls = readerControls;
  }
}
