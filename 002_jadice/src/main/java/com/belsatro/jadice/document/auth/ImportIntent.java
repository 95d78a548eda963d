package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Intent;

import java.awt.datatransfer.DataFlavor;

/**
 * <p>
 * Intent to Import data from using the specified {@link DataFlavor}.
 * </p>
 * 
 */
public class ImportIntent implements Intent {

  /**
   * The index at which pages will be attempted to be imported. Imported pages
   * can potentially be added beyond the size of the {@link Document} using
   * implementations provided by the framework.
   */
  public final int index;

  /**
   * The flavor being imported.
   */
  public final DataFlavor flavor;

  /**
   * Creates an intent to enquire about importing from the specified
   * {@link DataFlavor}.
   */
  public ImportIntent(int index, DataFlavor flavor) {
    // The index is not checked against the document size, and per the field description it may lie
    // past the end. The flavor is not checked for null.
    this.index = index;
    this.flavor = flavor;
  }

}
