package com.belsatro.jadice.document;

import ca.odell.glazedlists.EventList;

/**
 * A folder is an {@link Item} that contains a list of other {@link Item}s.
 * 
 *
 */
public interface Folder
    extends Item
{
  /**
   * Returns the folder's contents.
   * @return an {@link EventList} giving access to the contents.
   */
  public EventList<Item> getContent();
}
