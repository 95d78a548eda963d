package com.belsatro.jadice.document.flavor;

import com.belsatro.jadice.document.Document;

import java.awt.datatransfer.DataFlavor;

/**
 * DataFlavor to select pages from one Document and reorder them within the
 * other Document. Will only work inside the same JVM.
 * 
 */
public class JVMLocalDataFlavor extends AbstractJadiceLocalDataFlavor {

  private JVMLocalDataFlavor(Document document) throws ClassNotFoundException {
    super(document);
  }

  public static JVMLocalDataFlavor create(Document document) {
    try {
      return new JVMLocalDataFlavor(document);
    } catch (ClassNotFoundException e) {
      // This is rethrown unchecked so callers need not handle a checked exception. It only arises
      // if List or Page fails to load.
      throw new RuntimeException(e);
    }
  }

  public static boolean isJVMLocalDataFlavor(final DataFlavor flavor) {
    if (flavor == null)
      return false;

    // This tests the class only, not the document. Use isFromSameDocument for that.
    return flavor instanceof JVMLocalDataFlavor;
  }
  
}
