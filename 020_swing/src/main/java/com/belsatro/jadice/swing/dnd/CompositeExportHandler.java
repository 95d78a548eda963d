/*
 * Combines several export handlers into one handler fixed at construction. The offered flavors are
 * every delegate's flavors joined in delegate order. A transfer request goes to the first delegate
 * whose own flavor list contains the requested flavor. Export actions are the bitwise OR of all
 * delegates' actions. The order of the handlers therefore decides which one serves a flavor
 * offered by more than one of them.
 */
package com.belsatro.jadice.swing.dnd;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link com.belsatro.jadice.swing.dnd.ExportHandler} that deligates to other {@link com.belsatro.jadice.swing.dnd.ExportHandler}s to do the
 * actual work and uses the first one that supports the {@link java.awt.datatransfer.DataFlavor} requested.
 * 
 */
public class CompositeExportHandler<S> implements ExportHandler<S> {

  private static final Logger logger = LoggerFactory.getLogger(CompositeExportHandler.class);
  
  private final List<ExportHandler<S>> handlers;

  @SafeVarargs
  public CompositeExportHandler(ExportHandler<S> ... handlers) {
    // Arrays.asList keeps the passed array as the list's backing store, so later writes to that
    // array change the delegates.
    this.handlers = Arrays.asList(handlers);
  }
  
  public CompositeExportHandler(List <? extends ExportHandler<S>> handlers) {
    // Copies the given list, so later changes to the caller's list do not affect this handler.
    this.handlers = new ArrayList<ExportHandler<S>>(handlers);
  }

  public Object getTransferData(S selection, DataFlavor flavor, ExportParameters exportParameters) throws UnsupportedFlavorException {
    ExportHandler<S> handler = findBestHandler(selection, flavor, exportParameters);
    // No delegate lists the flavor, so the exception required by the interface contract is thrown.
    if (handler == null) {
      logger.info("Did not find a handler for DataFlavor " + flavor);
      throw new UnsupportedFlavorException(flavor);
    }
    
    logger.debug("Using handler " + handler.getClass() + " to export as " + flavor);
    
    return handler.getTransferData(selection, flavor, exportParameters);
  }

  public List<DataFlavor> populateTransferDataFlavors(S selection, ExportParameters exportParameters) {
    // Duplicates are kept: a flavor offered by two delegates appears twice, and the earlier
    // delegate serves it.
    List<DataFlavor> dataFlavors = new ArrayList<DataFlavor>();
    for (ExportHandler<S> handler : handlers) {
      dataFlavors.addAll(handler.populateTransferDataFlavors(selection, exportParameters));
    }
    
    return dataFlavors;
  }

  /**
   * Asks each delegate for its flavor list again on every call, instead of caching the lists.
   */
  private ExportHandler<S> findBestHandler(S selection, DataFlavor flavor, ExportParameters exportParameters) {
    for (ExportHandler<S> handler : handlers) {
      if (handler.populateTransferDataFlavors(selection, exportParameters).contains(flavor)) {
        return handler;
      }
    }
    return null;
  }

  public int getExportAction(S selection, ExportParameters exportParameters) {
    // Starts from no action. For example, a COPY (1) delegate and a MOVE (2) delegate combine to
    // COPY_OR_MOVE (3).
    int result = 0;
    for (ExportHandler<S> handler : handlers) {
      result |= handler.getExportAction(selection, exportParameters);
    }
    return result;
  }

}
