package com.belsatro.jadice.document;

import ca.odell.glazedlists.event.ListEventListener;

/**
 * A DocumentListener can be used to process document actions like added pageSegments, removed pages or property changes.
 * In addition to the {@link PageListener} notifications a DocumentListener can get informed about added and removed pages
 * in the contained list of Pages.
 * 
 *
 */
public interface DocumentListener
    extends ListEventListener<Page>, PageListener
{
  // empty
}
