package com.belsatro.jadice.document;

import com.belsatro.util.base.collections.MapObserver;

import java.beans.PropertyChangeEvent;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class aggregates all {@link PageListener}s of a certain page and
 * propagates events to them.
 */
class PageListenerSupport implements MapObserver<String, Object>,
    PageSegmentListener {

  /** A list of this page's {@link PageListener}. */
  private final CopyOnWriteArrayList<PageListener> pageListeners = new CopyOnWriteArrayList<PageListener>();

  /** The page whose events are fired by this {@link PageListenerSupport}. */
  private final AbstractPage                       source;

  /**
   * Creates a new {@link PageListenerSupport} for the given
   * {@link AbstractPage page}.
   * 
   * @param source
   *          The page whose events are fired by the
   *          {@link PageListenerSupport}.
   */
  PageListenerSupport(final AbstractPage source) {
    this.source = source;
  }

  /**
   * Adds a {@link PageListener} to this page.
   * 
   * @param listener
   *          The listener to add.
   */
  void addPageListener(final PageListener listener) {
    if (listener == null)
      throw new NullPointerException("Listener must not be null");
    // A listener added twice is registered once. null is rejected here, so the fire loops need no
    // null check.
    pageListeners.addIfAbsent(listener);
  }

  /**
   * Removes a previously added instance of {@link PageListener}.
   * 
   * @param listener
   *          The listener to remove.
   * @see #addPageListener(PageListener)
   */
  void removePageListener(final PageListener listener) {
    // Removing null or an unknown listener is silently ignored.
    if (listener == null) return;
    pageListeners.remove(listener);
  }

  void firePageSegmentModified(final PageSegmentEvent event) {
    // Iterates a snapshot, so listeners may add or remove listeners while being notified. A
    // listener removed meanwhile still gets this event.
    for (final PageListener l : pageListeners)
      l.pageSegmentModified(event);
  }

  public void firePageSegmentRemoved(final Page page,
      final PageSegment pageSegment, final DocumentLayer layer) {
    // A fresh event per listener, so changes one listener makes to its event are not seen by the
    // next.
    for (final PageListener l : pageListeners)
      l.pageSegmentRemoved(new PageSegmentEvent(page, pageSegment, layer));
  }

  public void firePageSegmentAdded(final Page page,
      final PageSegment pageSegment, final DocumentLayer layer) {
    for (final PageListener l : pageListeners)
      l.pageSegmentAdded(new PageSegmentEvent(page, pageSegment, layer));

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void entryAdded(String key, Object value) {
    // Key "author" becomes "property.author". Additions report a null old value, removals a null
    // new value.
    firePropertyChange(Page.PROPERTY_PREFIX_USER_PROPERTY + key, null, value);
  }

  private void firePropertyChange(String name, Object oldValue, Object newValue) {
    firePropertyChange(new PropertyChangeEvent(source, name, oldValue, newValue));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void entryRemoved(String key, Object value) {
    firePropertyChange(Page.PROPERTY_PREFIX_USER_PROPERTY + key, value, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void entryUpdated(String key, Object previous, Object current) {
    firePropertyChange(Page.PROPERTY_PREFIX_USER_PROPERTY + key, previous, current);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    firePropertyChange(evt);
  }

  private void firePropertyChange(PropertyChangeEvent event) {
    for (final PageListener l : pageListeners)
      l.propertyChange(event);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void pageSegmentModified(PageSegmentEvent event) {
    // Events from a segment no longer on this page are dropped: no mod count change and no
    // notification.
    final DocumentLayer documentLayer = source.getDocumentLayer(event
        .getPageSegment());
    if (null == documentLayer) return;

    // Cloned so setting page and layer does not alter the segment's event, which its other
    // listeners also receive.
    final PageSegmentEvent ev = event.clone();
    ev.setPage(source);
    ev.setLayer(documentLayer);

    // Incremented before notifying, so listeners already see the new count.
    source.incrementModCount();

    firePageSegmentModified(ev);
  }
}
