/*
 * Builds per-document flavors for reordering pages; the base class puts the document's identity
 * hash into the MIME type.
 */
package com.belsatro.jadice.document.flavor;

import com.belsatro.jadice.document.Document;
import com.belsatro.util.base.Objects;

import java.awt.datatransfer.DataFlavor;

/**
 * DataFlavor to support reordering of pages within a Document.
 * 
 */
public class ReorderDataFlavor extends AbstractJadiceLocalDataFlavor {

  private ReorderDataFlavor(Document document) throws ClassNotFoundException {
    super(document);
  }
  
  public static ReorderDataFlavor create(Document document) {
    try {
      Objects.assertNotNull("document", document);
      return new ReorderDataFlavor(document);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * True only for this class, so a JVMLocalDataFlavor with the same MIME type still returns false.
   */
  public static boolean isReorderFlavor(final DataFlavor flavor) {
    if (flavor == null)
      return false;

    return flavor instanceof ReorderDataFlavor;
  }

}
