package com.belsatro.jadice.swing.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.swing.ViewComponent;

/**
 * A class that encapsulates parameter for an {@link ImportHandler}. It contains the the view component, that the
 * import will be applied and the insert position ({@code targetIndex}) at which the import will take place.
 * <br>
 * <b>Note:</b> The target document and the index may be {@code null} or negative respectively to indicate, that
 * the import will take place "wild" anywhere.
 * 
 * 
 */
public class ImportParameters {
  /**
   * The view component can be null. Only the document and index have a defined "wild" meaning.
   */
  private final ViewComponent viewComponent;
  private final Document targetDocument;
  /**
   * A negative value means no insertion index was given.
   */
  private final int targetIndex;

  /**
   * Instantiates a new {@code ImportParameters}.
   * 
   * @param viewComponent    The view component, that will display the result
   * @param targetDocument  The document that should receive the imported pages.
   * @param targetIndex      The index at which the imported pages should be inserted into the
   *                       target document.
   */
  public ImportParameters(ViewComponent viewComponent, Document targetDocument, int targetIndex) {
    this.viewComponent = viewComponent;
    this.targetDocument = targetDocument;
    // Values are stored as given and not checked against the document's page count.
    this.targetIndex = targetIndex;
  }

  /**
   * Get the view component, that will display the result.
   *
   * @return The view component, that will display the result.
   */
  public ViewComponent getViewComponent() {
    return this.viewComponent;
  }

  /**
   * Get the document, that should receive the imported pages.
   * 
   * @return The document, that should receive the imported pages or {@code null} to indicate a wild import.
   */
  public Document getTargetDocument() {
    return this.targetDocument;
  }

  /**
   * Get the insertation index, at which the imported pages should be inserted into the document.
   * 
   * @return the index, at which the imported pages should be inserted, or a negative number if no targetIndex is given.
   */
  public int getTargetIndex() {
    return this.targetIndex;
  }
}
