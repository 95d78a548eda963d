package com.belsatro.jadice.swing.dnd;

import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.JadiceException;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * The composite import handler picks the first implementation that supports a flavor offered and
 * whose action bits for it overlap the requested action. isDataFlavorSupported should match a
 * nonzero getImportActionForFlavor, which is how the composite defines support.
 */
public interface ImportHandler {
  /**
   * Adds nothing to BasicPage.
   */
  public class DummyPage extends BasicPage {
  }
  
  /**
   * Imports data which is listed in a {@link Transferable} into a specified target document.
   * 
   * @param from            The {@code Transferable} holding the data which should be imported from
   * @param importAction    The action that should be performed on the import
   * @param importParameters The import destination information
   * 
   * @return whether the import had changed the content of the target
   * 
   * @throws IOException
   * @throws UnsupportedFlavorException
   * @throws JadiceException
   */
  public boolean importData(Transferable from, int importAction, ImportParameters importParameters) throws IOException, UnsupportedFlavorException,
  JadiceException;

  /**
   * Returns whether this handler can support the supplied {@link DataFlavor} which might be one of the flavors
   * of a {@link Transferable}. This call has to be fast, as it might be called very often in the course of a drag
   * and drop gesture.
   * 
   * @param dataFlavor      The flavor to check for.
   * @param importParameters The import destination information
   * 
   * @return {@code true} if this {@code DataFlavor} is supported, {@code false} otherwise.
   */
  public boolean isDataFlavorSupported(DataFlavor dataFlavor, ImportParameters importParameters);

  /**
   * Returns the action(s) that this {@link ImportHandler} can perform on transfers with a specified {@link DataFlavor}.
   * The returned value must be the union of all appropriate bit-masks defined in
   * {@link javax.swing.TransferHandler} or one of its descendants. This call has to be fast, as it might be called very
   * often in the course of a drag and drop gesture.
   * 
   * @param dataFlavor      The flavor to check for.
   * @param importParameters The import destination information
   * 
   * @return the supported actions.
   */
  public int getImportActionForFlavor(DataFlavor dataFlavor, ImportParameters importParameters);
}
