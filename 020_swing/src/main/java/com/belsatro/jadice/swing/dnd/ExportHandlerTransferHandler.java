package com.belsatro.jadice.swing.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.util.base.Objects;
import com.belsatro.util.swing.dnd.VisualRepresentationSupportTransferHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * The ExportHandlerTransferHandler allows for use of {@link com.belsatro.jadice.swing.dnd.ExportHandler}s in the Java DnD framework, i.e.
 * an instance of this class may be used as argument to {@link javax.swing.JComponent#setTransferHandler(javax.swing.TransferHandler)}
 * and all one will have to do then is invoke
 * {@link javax.swing.JComponent#exportAsDrag(javax.swing.JComponent, java.awt.event.InputEvent, int)} to start a drag
 * and drop operation.
 * 
 */
public class ExportHandlerTransferHandler<S> extends VisualRepresentationSupportTransferHandler {

/**
   * Serial Version UID
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * object may be null. Only handler is checked.
   */
  private final ExportHandler<S> handler;
  private final S object;
  private final ExportParameters exportParameters;

  public ExportHandlerTransferHandler(ExportHandler<S> handler, ViewComponent view, Document document, S object) {
    Objects.assertNotNull("handler", handler);
    
    this.handler = handler;
    this.object = object;
    // Built once, so every transferable from this instance shares the same view and document.
    this.exportParameters = new ExportParameters(view, document);
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Always offers COPY alone, whatever the handler's getExportAction reports.
    return TransferHandler.COPY;
  }

  @Override
  protected Transferable createTransferable(final JComponent c) {
    // The transferable asks the handler at query time and caches nothing. Its flavors reflect the
    // handler's state when a flavor is asked for, not when the drag started.
    return new Transferable() {
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return handler.populateTransferDataFlavors(object, exportParameters).contains(flavor);
      }

      public DataFlavor[] getTransferDataFlavors() {
        List<? extends DataFlavor> dataFlavors = handler.populateTransferDataFlavors(object, exportParameters);
        return dataFlavors.toArray(new DataFlavor[dataFlavors.size()]);
      }

      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return handler.getTransferData(object, flavor, exportParameters);
      }
    };
  }

}
