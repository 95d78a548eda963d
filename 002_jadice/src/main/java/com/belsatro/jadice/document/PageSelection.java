package com.belsatro.jadice.document;

import java.util.List;

/**
 * A selection of pages of a document.
 */
public interface PageSelection {

  /**
   * @return the document the selected pages belong to
   */
  Document getDocument();

  /**
   * @return the selected pages
   */
  List<Page> getSelectedPages();
}
