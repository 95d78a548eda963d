/*
 * Offers a text selection for drag-and-drop or clipboard export in two text flavors, a plain
 * string and the platform's Unicode plain-text flavor. Each flavor is offered only when the
 * document's permissions grant an ExportSelectionIntent for that selection and flavor.
 * getExportAction reuses the same flavor list, so copy is offered exactly when at least one flavor
 * passes. On transfer, textForFlavor turns the selected text into a String or a byte stream,
 * depending on the flavor's representation class.
 */
package com.belsatro.jadice.swing.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.auth.ExportSelectionIntent;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An {@link ExportHandler export handler} for <i>selected text</i>.
 * 
 */
public class SelectedTextExportHandler implements ExportHandler<Selection> {
  private static final Logger logger = LoggerFactory.getLogger(SelectedTextExportHandler.class);
  
  /**
   * Fetched once per handler, so the permission check and the offered list use the same flavor
   * instance.
   */
  private final DataFlavor textPlainUnicodeFlavor = DataFlavor.getTextPlainUnicodeFlavor();
  
  @Override
  public List<? extends DataFlavor> populateTransferDataFlavors(Selection selection,
      ExportParameters exportParameters) {
    // Is a document and a selection present?
    if (exportParameters.getDocument() == null || selection == null) {
      logger.debug("No view, document or selection provided");
      return Collections.emptyList();
    }
    
    List<DataFlavor> ret = new ArrayList<>();
    Document document = exportParameters.getDocument();
    
    // Each flavor is checked on its own, so a document that grants only one of them yields a
    // one-element list.
    if (!document.getPermissions().isPermissionGranted(document, new ExportSelectionIntent(selection, DataFlavor.stringFlavor))) {
      logger.debug("Permisson to export as " + DataFlavor.stringFlavor + " is not granted");
    } else {
      ret.add(DataFlavor.stringFlavor);
    }
    
    if (!document.getPermissions().isPermissionGranted(document, new ExportSelectionIntent(selection, textPlainUnicodeFlavor))) {
      logger.debug("Permisson to export as " + textPlainUnicodeFlavor + " is not granted");
    } else {
      ret.add(textPlainUnicodeFlavor);
    }
    
    return ret;
  }
  
  @Override
  public int getExportAction(Selection t, ExportParameters exportParameters) {
    // Only copy or none is ever returned; selected text is never offered for a move.
    return populateTransferDataFlavors(t, exportParameters).isEmpty()
        ? DnDConstants.ACTION_NONE 
        : DnDConstants.ACTION_COPY;
  }

  @Override
  public Object getTransferData(Selection selection, DataFlavor flavor,
      ExportParameters exportParameters) throws UnsupportedFlavorException {
    // The check tests the flavor's text type, not the list built above, so any text flavor is
    // served; a null selection falls through to the exception.
    if (flavor.isFlavorTextType() && selection != null)
      return textForFlavor(selection.getSelectedText(), flavor);
    throw new UnsupportedFlavorException(flavor);
  }

  /**
   * The text as a text flavor's representation class asks for it: for a stream flavor its bytes in
   * the flavor's charset (the platform's default without one), else the string itself.
   */
  public static Object textForFlavor(String text, DataFlavor flavor) throws UnsupportedFlavorException {
    // With a charset parameter such as UTF-16LE, the text "ab" becomes a 4-byte stream; an unknown
    // charset name surfaces as UnsupportedFlavorException, the transfer API's own exception.
    if (flavor.isRepresentationClassInputStream()) {
      final String charset = flavor.getParameter("charset");
      try {
        return new ByteArrayInputStream(null != charset ? text.getBytes(charset) : text.getBytes());
      } catch (UnsupportedEncodingException e) {
        throw new UnsupportedFlavorException(flavor);
      }
    }
    // Non-stream flavors such as stringFlavor get the string unchanged.
    return text;
  }
}
