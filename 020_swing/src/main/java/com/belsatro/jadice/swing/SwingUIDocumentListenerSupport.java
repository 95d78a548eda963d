/*
 * Relays events to the DocumentListeners registered here from two sources: the page list of the
 * wrapped SwingUIDocument, and a DocumentListener this object registers on that document's
 * delegate. Page-list changes are passed on at once, on the thread that fires them, and each
 * listener gets its own copy of the ListEvent. Segment added, modified and removed events and
 * property changes from the delegate are rebuilt around the UI document and delivered later
 * through TGASwingUtil.invokeLater, while the delegate's own list events are ignored. The
 * constructor attaches both inner listeners and dispose detaches them, and every path dispatches
 * from one shared copy-on-write listener list.
 */
package com.belsatro.jadice.swing;

import com.belsatro.jadice.document.DocumentListener;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.util.base.Objects;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import com.belsatro.util.swing.TGASwingUtil;

import java.beans.PropertyChangeEvent;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An instance of this class does the following:
 * <ol>
 * <li>listen for {@link ListEvent}s of the encapsulated {@link SwingUIDocument}
 * <li>populate the ListChange Event by registered {@link DocumentListener}s</li>
 * <li>listen for {@link PageSegmentEvent}s of the encapsulated DocumentDelegate.</li>
 * <li>populate the events to registered {@link DocumentListener}s</li>
 * </ol>
 * 
 */
class SwingUIDocumentListenerSupport {
  /**
   * Registered listeners in registration order. Because the list is copy-on-write, every dispatch
   * loop below iterates a snapshot. A listener added or removed while events are being delivered
   * does not change the running loop, and it causes no ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<DocumentListener> documentListeners = new CopyOnWriteArrayList<DocumentListener>();

  /**
   * Wrapped document: its page list and its delegate are the two event sources, and it is the
   * document that re-issued segment and property events carry.
   */
  private final SwingUIDocument                        uiDocument;

  /**
   * Instance field initializers run before this body, so listChangeListener and documentListener,
   * though declared further down, are already set when they are registered here. A null uiDocument
   * fails with a NullPointerException.
   */
  public SwingUIDocumentListenerSupport(final SwingUIDocument uiDocument) {
    this.uiDocument = uiDocument;
    this.uiDocument.getPages().addListEventListener(listChangeListener);
    this.uiDocument.getDelegate().addDocumentListener(documentListener);
  }

  /**
   * Adds the given document listener if it is not already registered.
   * 
   * @param listener The document listener to be added. Must not be <code>null</code>.
   */
  void addDocumentListener(final DocumentListener listener) {
    Objects.assertNotNull("listener", listener);
    // addIfAbsent keeps each listener at most once. Adding the same listener twice still yields
    // one notification per event, and a single remove is enough to detach it.
    documentListeners.addIfAbsent(listener);
  }

  /**
   * Removes the given document listener.
   * 
   * @param listener The document listener to be removed or <code>null</code> to be ignored.
   */
  void removeDocumentListener(final DocumentListener listener) {
    // Null is ignored here rather than rejected as in addDocumentListener, and removing a listener
    // that was never added leaves the list unchanged.
    if (listener != null) {
      documentListeners.remove(listener);
    }
  }

  
  /**
   * Clears the listeners before detaching from both sources. Runnables already queued by the
   * segment and property handlers read the list only when they run, so they find it empty and
   * notify no one. Nothing registers again afterwards, so an instance should not be used after
   * this call.
   */
  void dispose() {
    documentListeners.clear();
    uiDocument.getPages().removeListEventListener(listChangeListener);
    uiDocument.getDelegate().removeDocumentListener(documentListener);
  }

  /**
   * Page-list changes are forwarded directly on the firing thread, not deferred like the
   * delegate's events below.
   */
  private final ListEventListener<Page> listChangeListener = new ListEventListener<Page>() {
                                                             @Override
                                                             public void listChanged(final ListEvent<Page> evt) {
                                                               final Iterator<DocumentListener> iterator =
                                                                   documentListeners
                                                                       .iterator();
                                                               while (iterator.hasNext()) {
                                                                 final DocumentListener listener = iterator
                                                                     .next();
                                                                 // A ListEvent is read through a cursor, so each
                                                                 // listener gets its own copy; handing all of them
                                                                 // the same event would leave later listeners with
                                                                 // one that earlier listeners had already advanced.
                                                                 listener
                                                                     .listChanged(evt
                                                                         .copy());
                                                               }
                                                             }
                                                           };

  /**
   * Receives the delegate's events. Each segment and property event is wrapped in a runnable, and
   * the new event and the listener iteration are only built when that runnable runs.
   */
  private final DocumentListener         documentListener = new DocumentListener() {

                                                            @Override
                                                            public void pageSegmentRemoved(
                                                                final PageSegmentEvent evt) {
                                                              // Through TGASwingUtil.invokeLater the delegate's
                                                              // call returns before any listener is notified, and
                                                              // a listener removed in between is not notified at
                                                              // all.
                                                              TGASwingUtil.invokeLater(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                  // One event is built per notification, from
                                                                  // uiDocument and the delegate's event, and the same
                                                                  // instance goes to every listener.
                                                                  PageSegmentEvent pageSegmentEvent = new PageSegmentEvent(
                                                                      uiDocument,
                                                                      evt);
                                                                  final Iterator<DocumentListener> iterator =
                                                                      documentListeners
                                                                          .iterator();
                                                                  while (iterator
                                                                      .hasNext()) {
                                                                    final DocumentListener listener =
                                                                        iterator.next();
                                                                    listener
                                                                        .pageSegmentRemoved(pageSegmentEvent);
                                                                  }
                                                                }
                                                              });
                                                            }

                                                            @Override
                                                            public void pageSegmentModified(
                                                                final PageSegmentEvent evt) {
                                                              TGASwingUtil.invokeLater(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                  // Unlike the added and removed cases, the delegate's
                                                                  // event is cloned and the clone is pointed at
                                                                  // uiDocument, so the delegate's own event object
                                                                  // keeps its document.
                                                                  final PageSegmentEvent pageSegmentEvent =
                                                                      evt
                                                                          .clone();
                                                                  pageSegmentEvent
                                                                      .setDocument(uiDocument);

                                                                  final Iterator<DocumentListener> iterator =
                                                                      documentListeners
                                                                          .iterator();
                                                                  while (iterator
                                                                      .hasNext()) {
                                                                    final DocumentListener listener =
                                                                        iterator.next();
                                                                    listener
                                                                        .pageSegmentModified(pageSegmentEvent);
                                                                  }
                                                                }
                                                              });
                                                            }

                                                            @Override
                                                            public void pageSegmentAdded(
                                                                final PageSegmentEvent evt) {
                                                              TGASwingUtil
                                                                  .invokeLater(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                      // Built the same way as for removal, from uiDocument
                                                                      // and the delegate's event, and shared by all
                                                                      // listeners.
                                                                      PageSegmentEvent pageSegmentEvent =
                                                                          new PageSegmentEvent(
                                                                              uiDocument,
                                                                              evt);
                                                                      final Iterator<DocumentListener> iterator =
                                                                          documentListeners
                                                                              .iterator();
                                                                      while (iterator
                                                                          .hasNext()) {
                                                                        final DocumentListener listener =
                                                                            iterator
                                                                                .next();
                                                                        listener
                                                                            .pageSegmentAdded(pageSegmentEvent);
                                                                      }
                                                                    }
                                                                  });
                                                            }

                                                            @Override
                                                            public void listChanged(
                                                                ListEvent<Page> listEvent) {
                                                              // We ignore this list event: our document has its own list
                                                              // to listen to.
                                                            }

                                                            @Override
                                                            public void propertyChange(
                                                                PropertyChangeEvent evt) {
                                                              TGASwingUtil
                                                                  .invokeLater(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                      // The property event is rebuilt with uiDocument as
                                                                      // its source. Only the property name and the old and
                                                                      // new values are carried over, so other state of the
                                                                      // original event, such as its propagation id, is
                                                                      // dropped.
                                                                      final PropertyChangeEvent pce = new PropertyChangeEvent(
                                                                          uiDocument,
                                                                          evt.getPropertyName(),
                                                                          evt.getOldValue(),
                                                                          evt.getNewValue());

                                                                      final Iterator<DocumentListener> iterator =
                                                                          documentListeners
                                                                              .iterator();
                                                                      while (iterator
                                                                          .hasNext()) {
                                                                        final DocumentListener listener =
                                                                            iterator
                                                                                .next();
                                                                        listener
                                                                            .propertyChange(pce);
                                                                      }
                                                                    }
                                                                  });
                                                            }
                                                          };

}
