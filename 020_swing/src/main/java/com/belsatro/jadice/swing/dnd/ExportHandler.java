package com.belsatro.jadice.swing.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

/**
 * The composite handler chooses an implementation by checking whether its
 * populateTransferDataFlavors list contains the requested flavor, so getTransferData should accept
 * every flavor listed there. getExportAction returns TransferHandler action bits, and 0 means
 * none.
 */
public interface ExportHandler<S> {
  /**
   * Populates a list with possible transfer data flavors, that should be used to call
   * {@link #getTransferData(Object, DataFlavor, ExportParameters)}.
   * 
   * @param object
   *          The object for which the flavors should be populated.
   * @param exportParameters
   *          The export parameters, that provides information of the source of the export, i.e. the view component
   *          and/or the document.
   * @return A list of supported flavors.
   */
  public List<? extends DataFlavor> populateTransferDataFlavors(S object, ExportParameters exportParameters);

  /**
   * Returns the transferable for the given flavor.
   * 
   * @param object The object from which the transfer data should be generated.
   * @param flavor The flavor in which the object should be transfered.
   * @param exportParameters The {@link ExportParameters}&rsquo; information.
   * @return The object transfered as specified by <code>flavor</code>.
   * @throws UnsupportedFlavorException If the object can not be transfered into the requested flavor.
   */
  public Object getTransferData(S object, DataFlavor flavor, ExportParameters exportParameters) throws UnsupportedFlavorException;

  /**
   * Returns the action(s) with which the object can be exported.
   * 
   * @param object The object that should be exported.
   * @param exportParameters The {@link ExportParameters}&rsquo; information.
   * @return The supported export actions.
   */
  public int getExportAction(S object, ExportParameters exportParameters);

}
