/*
 * Combines import handlers, checking them in the given order. importData pairs each delegate with
 * each flavor of the transfer. It hands the whole transfer to the first delegate that supports a
 * flavor and whose action for that flavor shares a bit with the requested action. The flavor
 * support and action queries report the union over all delegates. A flavor can therefore count as
 * supported even when no delegate would import it for a given action.
 */
package com.belsatro.jadice.swing.dnd;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

/**
 * {@link com.belsatro.jadice.swing.dnd.ImportHandler} that deligates to other {@link com.belsatro.jadice.swing.dnd.ImportHandler}s to do the
 * actual work and uses the first one that supports a {@link java.awt.datatransfer.DataFlavor} offered.
 * 
 */
public class CompositeImportHandler implements ImportHandler {

  private static final Logger logger = LoggerFactory.getLogger(CompositeImportHandler.class);
  
  private final ImportHandler[] delegates;
  
  public CompositeImportHandler(ImportHandler ... delegates) {
    // A null array becomes an empty one, so the loops see no delegates and importData returns
    // false.
    if(null == delegates) delegates = new ImportHandler[0];
    // The array is stored as passed, not copied.
    this.delegates = delegates;
  }
  
  public CompositeImportHandler(List <? extends ImportHandler> delegates) {
    // A null list is treated like an empty one, and toArray gives a fresh array for the other
    // constructor.
    this(null == delegates ? new ImportHandler[0] : delegates.toArray(new ImportHandler[delegates.size()]));
  }
  
  public boolean importData(Transferable transfer, int importAction, ImportParameters importParameters) throws IOException,
      UnsupportedFlavorException, JadiceException {
    
    for (ImportHandler handler : delegates) {
      // Delegates form the outer loop, so the order of the delegates outranks the order of the
      // transfer's flavors.
      for (DataFlavor dataFlavor : transfer.getTransferDataFlavors()) {
        if (handler.isDataFlavorSupported(dataFlavor, importParameters)) {
          // For example, a delegate returning COPY (1) for a requested MOVE (2) gives 1 & 2 = 0
          // and is skipped.
          if(0 != (handler.getImportActionForFlavor(dataFlavor, importParameters) & importAction)) {
            logger.debug("Using handler " + handler.getClass() + " to import as " + dataFlavor);
            
            // The first match decides the result: its return value and exceptions pass straight
            // through, and no other delegate is tried.
            return handler.importData(transfer, importAction, importParameters);
          }
        }
      }
    }
    
    logger.info("No Handler can deal with " + transfer.getTransferDataFlavors());
    // Reached when no delegate and flavor pair matched, including when there are no delegates.
    return false;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor, ImportParameters importParameters) {
    // True when any delegate offers at least one action for the flavor, whatever action is later
    // requested.
    return getImportActionForFlavor(flavor, importParameters) != 0;
  }

  public int getImportActionForFlavor(DataFlavor flavor, ImportParameters importParameters) {
    int result = 0;
    for (ImportHandler handler : delegates) {
      result |= handler.getImportActionForFlavor(flavor, importParameters);
    }
    
    if(result == 0) logger.debug("No import handler provide an import action.");
    
    return result;
  }

}
