package com.belsatro.jadice.document;

import com.belsatro.jadice.document.util.PropertiesProvider;

/**
 * This is the abstract base type of items held by a
 * {@link com.belsatro.jadice.document.Document document}.
 * 
 * @see com.belsatro.jadice.document.Document Document
 * @see Page Page
 */
public interface Item extends PropertiesProvider {

  /**
   * Returns the item's name, which may be <code>null</code>.
   * 
   * @return the name or <code>null</code>
   */
  String getName();

}
