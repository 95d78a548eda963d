package com.belsatro.jadice.document;

import com.belsatro.util.base.Objects;
import com.belsatro.util.base.collections.MapObserver;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.beans.PropertyChangeEvent;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A support class to centralize the {@link DocumentListener} stuff. Mainly to delegate function from {@link BasicDocument}
 * 
 *
 */
class DocumentListenerSupport implements PageListener, ListEventListener<Page>, MapObserver<String, Object>
{
  private static final Logger log =
    LoggerFactory.getLogger(DocumentListenerSupport.class);

  /**
   * Copy-on-write lets listeners add or remove themselves during a dispatch without disturbing it.
   */
  protected final CopyOnWriteArrayList<DocumentListener> listeners = new CopyOnWriteArrayList<DocumentListener>();
  private final Document source;

  protected DocumentListenerSupport(Document source)
  {
    this.source = source;
  }
  
  /**
   * Adds a Document Listener
   * 
   * @param l listener to add
   */
  void addDocumentListener(DocumentListener l)
  {
    Objects.assertNotNull( "listener", l);

    // Registering the same listener twice has no effect, so it receives each event once.
    listeners.addIfAbsent(l);
  }

  void clear()
  {
    listeners.clear();
  }
  
  /**
   * @see com.belsatro.util.base.collections.MapObserver#entryAdded(java.lang.Object, java.lang.Object)
   */
  public void entryAdded(String key, Object value)
  {
    // User property keys get the "property." prefix, so key "author" fires as "property.author".
    firePropertyChange(Document.PROPERTY_PREFIX_USER_PROPERTY + key, null, value);    
  }

  /**
   * @see com.belsatro.util.base.collections.MapObserver#entryRemoved(java.lang.Object, java.lang.Object)
   */
  public void entryRemoved(String key, Object value)
  {
    firePropertyChange(Document.PROPERTY_PREFIX_USER_PROPERTY + key, value, null);
  }
  
  /**
   * @see com.belsatro.util.base.collections.MapObserver#entryUpdated(java.lang.Object, java.lang.Object, java.lang.Object)
   */
  public void entryUpdated(String key, Object oldValue, Object newValue)
  {
    firePropertyChange(Document.PROPERTY_PREFIX_USER_PROPERTY + key, oldValue, newValue);
  }
  
  private void firePropertyChange(PropertyChangeEvent evt)
  {
    // Identity comparison: the same object, or null on both sides, suppresses the event, while
    // equal but distinct values still fire.
    if ( evt.getOldValue() == evt.getNewValue() ) return;
    if (listeners.size() == 0) {
      return;
    }
    
    for (DocumentListener l : listeners) {
      l.propertyChange(evt);
    }
  }
  
  void firePropertyChange( String name, Object oldValue, Object newValue){
    if ( oldValue == newValue ) return;    
    if ( listeners.size() == 0 ) return;
    
    PropertyChangeEvent evt = new PropertyChangeEvent(source, name, oldValue,
        newValue);
 
    for ( DocumentListener l : listeners) {
      l.propertyChange(evt);
    }
  }
  
  public void listChanged(ListEvent<Page> listChanges)
  {
    // An event with no changes is not forwarded.
    if (!listChanges.hasNext()) {
      return;
    }

    // after initial work we refire all the listChanges to the real listeners

    final EventList<Page> pages = listChanges.getSourceList();
    // The copy is walked for the page wiring so the original can still be replayed to listeners
    // from the start.
    final ListEvent<Page> events = listChanges.copy();

    // iterate over all incoming listChanged events
    while (events.hasNext()) {
      events.next();
      switch (events.getType()) {
      case ListEvent.INSERT:
        // let this document listen to pages
        Page p = pages.get(events.getIndex());
        if (null != p) {
          p.addPageListener(this);
        }
        break;

      // An update moves this support's page listener from the replaced page to the new one.
      case ListEvent.UPDATE:
        if (null != events.getOldValue()) {
          events.getOldValue().removePageListener(this);
        }

        if (null != pages.get(events.getIndex())) {
          pages.get(events.getIndex()).addPageListener(this);
        }
        break;

      case ListEvent.DELETE:
        if (null != events.getOldValue()) {
          events.getOldValue().removePageListener(this);
        }
        break;

      default:
      }
    }

    for (DocumentListener listener : listeners) {
      // Each listener gets the event rewound to its start, so every one sees the full change
      // sequence.
      listChanges.reset();

      listener.listChanged(listChanges);
    }

  }

  public void pageSegmentModified(PageSegmentEvent pageSegmentEvent)
  {
    // ensure the source is this document - warn if the page isn't a child at all
    if (source.getPageIndex(pageSegmentEvent.getPage()) < 0) {
      log.warn("Got a pageSegmentModified for a page not contained in this document");
    }
    // The event is stamped with this document even when the page is not contained; that case is
    // only logged.
    pageSegmentEvent.setDocument(source);
    
    for (DocumentListener d : listeners) {
      d.pageSegmentModified(pageSegmentEvent);
    }
  }

  public void pageSegmentRemoved(PageSegmentEvent pageSegmentEvent)
  {
    // ensure the source is this document - warn if the page isn't a child at all
    if (source.getPages().indexOf(pageSegmentEvent.getPage()) < 0) {
      log.warn("Got a pageSegmentModified for a page not contained in this document");
    }
    pageSegmentEvent.setDocument(source);
    
    for (DocumentListener d : listeners) {
      d.pageSegmentRemoved(pageSegmentEvent);
    }
  }

  public void pageSegmentAdded(PageSegmentEvent pageSegmentEvent)
  {
    // ensure the source is this document - warn if the page isn't a child at all
    if (source.getPageIndex(pageSegmentEvent.getPage()) < 0) {
      log.warn("Got a pageSegmentModified for a page not contained in this document");
    }
    pageSegmentEvent.setDocument(source);
    
    for (DocumentListener d : listeners) {
      d.pageSegmentAdded(pageSegmentEvent);
    }
  }

  /**
   * A page property is re-fired under the "page." prefix, so "rotation" becomes "page.rotation".
   * The original event source is kept and the identity check still applies.
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    // re-fire proxying a PropertyChangeEvent to "page.<propertyName>"
    PropertyChangeEvent newEvt = new PropertyChangeEvent(evt.getSource(),
        Document.PROPERTY_PREFIX_PAGE + evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());

    firePropertyChange(newEvt);
  }

  /**
   * Remove a registered document listener.
   * 
   * @param listener
   *        The listener to remove.
   * @see #addDocumentListener(DocumentListener)
   */
  void removeDocumentListener(DocumentListener listener)
  {
    // A null listener is ignored rather than rejected.
    if (listener != null) {
      listeners.remove(listener);
    }
  }

}
