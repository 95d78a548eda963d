package com.belsatro.jadice.swing.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.swing.ViewComponent;

/**
 * A class, that encapsulates parameters for an {@link ExportHandler}'s
 * operation. It contains the view component, from which the object is
 * exported, and the document displayed in it.
 * 
 * 
 */
public class ExportParameters {
  /**
   * Both values may be null. RasterizedSelectionExportHandler offers no flavors when the document
   * is null.
   */
  private final ViewComponent viewComponent;
  private final Document document;
  
  /**
   * Creates an new ExportParameters object.
   *
   * @param viewComponent The view component from which the object may be exported.
   * @param document The document that is currently displayed in the <code>viewComponent</code>.
   */
  public ExportParameters(ViewComponent viewComponent, Document document) {
    this.viewComponent = viewComponent;
    this.document = document;
  }

  /**
   * Get the view component, from which the object should be exported.
   *
   * @return The viewComponent from which the object is exported.
   */
  public ViewComponent getViewComponent() {
    return this.viewComponent;
  }
  
  /**
   * The Document, that this action operates on.
   *
   * @return The document, that is currently displayed on the view component.
   */
  public Document getDocument() {
    return this.document;
  }
}
