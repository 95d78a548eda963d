package com.belsatro.jadice.document;

import ca.odell.glazedlists.event.ListEvent;

import java.beans.PropertyChangeEvent;

/**
 * Class DocumentAdapter can encapsule a {@link DocumentListener} and a {@link DocumentInterceptor}. Therefore
 * all objects that are in need to implement both interfaces can subclass this adapter.
 *
 */
public abstract class DocumentAdapter
    implements DocumentListener, DocumentInterceptor
{
  /**
   * All listener callbacks are no-ops; subclasses override only the events they care about.
   */
  public void listChanged(ListEvent<Page> listChanges)
  {
    // empty stub
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    // empty stub
  }

  /**
   * Approves every state change unless overridden.
   */
  public boolean approveStateChange(Document document, Document.State oldState, Document.State newState)
  {
    return true;
  }

  public void pageSegmentModified(PageSegmentEvent pageSegmentEvent)
  {
    // empty stub
  }

  public void pageSegmentRemoved(PageSegmentEvent pageSegmentEvent)
  {
    // empty stub
  }

  public void pageSegmentAdded(PageSegmentEvent pageSegmentEvent)
  {
    // empty stub
  }
}
