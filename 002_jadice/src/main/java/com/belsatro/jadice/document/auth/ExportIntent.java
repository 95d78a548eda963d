package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Intent;
import com.belsatro.jadice.document.Page;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

/**
 * <p>
 * Intent to Export a Page collection through a specified {@link DataFlavor}.
 * </p>
 * 
 */
public class ExportIntent implements Intent {

  /**
   * The flavor being exported.
   */
  public final DataFlavor flavor;

  /**
   * The list of pages whose data will be exported.
   */
  public final List<Page> pages;

  /**
   * Creates an intent to enquire about exporting the given {@link Page pages}
   * to the specified {@link DataFlavor}.
   */
  public ExportIntent(List<Page> pages, DataFlavor flavor) {
    // The list is stored as passed, without a copy or null check, so authorizers see any later
    // changes the caller makes.
    this.pages = pages;
    this.flavor = flavor;
  }
}
