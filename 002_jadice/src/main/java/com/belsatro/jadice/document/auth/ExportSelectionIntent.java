package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Intent;
import com.belsatro.jadice.document.Selection;

import java.awt.datatransfer.DataFlavor;

/**
 * <p>
 * Intent to Export a Selection through a specified {@link DataFlavor}.
 * </p>
 */
public class ExportSelectionIntent implements Intent {

  /**
   * The flavor being exported.
   */
  public final DataFlavor flavor;

  /**
   * An immutable representation of a selection whose data will be exported.
   */
  public final Selection selection;

  /**
   * Creates an intent to enquire about whether or not the given
   * {@link Selection} may be exported using the given {@link DataFlavor}.
   */
  public ExportSelectionIntent(Selection selection, DataFlavor flavor) {
    // Both the selection and the flavor are kept exactly as passed, with no copy or null check.
    // Callers decide what reaches authorizers.
    this.selection = selection;
    this.flavor = flavor;
  }


}
