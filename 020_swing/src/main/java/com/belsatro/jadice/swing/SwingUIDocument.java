package com.belsatro.jadice.swing;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentInterceptor;
import com.belsatro.jadice.document.DocumentListener;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Permissions;
import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.internal.sparse.SparseDocument;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.swing.internal.SparseSwingUIDocument;
import com.belsatro.util.base.Objects;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.swing.TGASwingUtil;
import ca.odell.glazedlists.impl.swing.SwingThreadProxyEventList;

import java.awt.Component;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import ca.odell.glazedlists.util.concurrent.Lock;
import ca.odell.glazedlists.util.concurrent.ReadWriteLock;

/**
 * Default {@link UIDocument} implementation.
 */
public class SwingUIDocument implements UIDocument<Component> {

  /**
   * Returns a {@link UIDocument} wrapping the given {@link Document}. The wrapper is cached in the document's properties.
   *
   * @param delegate the {@link Document} to be wrapped
   * @return a {@link UIDocument} wrapping the given {@link Document}, or <code>null</code> if the given document is <code>null</code>
   */
  public synchronized static UIDocument<Component> get(Document delegate) {
    // A null document yields null; a disposed one throws. An existing SwingUIDocument is returned
    // unchanged, and sparse documents get their own wrapper type.
    if(null == delegate)
      return null;
    if(delegate.isDisposed())
      throw new IllegalStateException("Operation not possible. Document to be wrapped has been disposed of.");
    if(delegate instanceof SwingUIDocument)
      return (SwingUIDocument)delegate;
    if(delegate instanceof SparseDocument)
      return SparseSwingUIDocument.get((SparseDocument)delegate);
    // The wrapper is cached in the document's properties under this class name, so repeated calls
    // return the same instance. Making get synchronized keeps two callers from each creating a
    // wrapper for the same document.
    final Map<String, Object> props = delegate.getProperties();
    final String key = SwingUIDocument.class.getName();
    SwingUIDocument uiDocument = (SwingUIDocument)props.get(key);
    if(null == uiDocument)
      props.put(key, uiDocument = new SwingUIDocument(delegate));
    return uiDocument;
  }

  private final Document delegate;
  private final SwingUIDocumentInterceptorSupport interceptorSupport;
  private final SwingUIDocumentListenerSupport listenerSupport;

  /**
   * The same owner can be pushed more than once. renounceOwnership then removes only one
   * occurrence.
   */
  private final Stack<Component> ownerStack = new Stack<Component>();
  private final EventList<Page> threadProxyPageList;

  /**
   * Creates a new UIDocument wrapping the given Document.
   *
   * @param delegate the {@link Document} to be wrapped
   */
  protected SwingUIDocument(Document delegate) {
    super();

    // The delegate must be assigned first: the interceptor support constructor reads it through
    // getDelegate() to register itself.
    this.delegate = delegate;

    this.threadProxyPageList = createThreadProxyList(delegate);

    this.listenerSupport = new SwingUIDocumentListenerSupport(this);
    this.interceptorSupport = new SwingUIDocumentInterceptorSupport(this);
  }

  /**
   * Wraps the pages list of the given document; the list's read lock is held while the proxy list is created.
   *
   * @param delegate the {@link Document} wrapped by this {@link SwingUIDocument}.
   * @return list wrapped into a {@link SwingThreadProxyEventList}
   */
  protected EventList<Page> createThreadProxyList(Document delegate) {
    final EventList<Page> delegatePages = delegate.getPages();

    final ReadWriteLock readWriteLock = delegatePages.getReadWriteLock();
    final Lock readLock = readWriteLock.readLock();

    // The read lock keeps writers from changing the page list while the proxy list is built over
    // it.
    readLock.lock();
    try {
      return new SwingThreadProxyEventList(delegatePages);
    }
    finally {
      readLock.unlock();
    }
  }

  /**
   * Adds the given {@link DocumentInterceptor} to this document. The {@link DocumentInterceptor} interceptor changes to the document will be passed to
   * {@link DocumentInterceptor#approveStateChange(Document, State, State)}.
   *
   * @param interceptor note that an interceptor can only be added to a document once. Additional adds have no impact.
   * @throws IllegalStateException if this document has been disposed of, i.e. {@link #isDisposed()} returns true.
   */
  public void addDocumentInterceptor(DocumentInterceptor interceptor) {
    // The disposed check comes before the null check, so a disposed document throws
    // IllegalStateException even for a null argument.
    exceptionIfDisposed();
    Objects.assertNotNull("interceptor", interceptor);
    interceptorSupport.addDocumentInterceptor(interceptor);
  }

  /**
   * Adds the given {@link DocumentListener} to this document.
   *
   * @param listener the listener to add
   * @throws IllegalStateException if this document has been disposed of, i.e. {@link #isDisposed()} returns true.
   */
  public void addDocumentListener(DocumentListener listener) {
    exceptionIfDisposed();
    Objects.assertNotNull("listener", listener);
    this.listenerSupport.addDocumentListener(listener);
  }

  /**
   * Makes the given owner the current owner of this document.
   *
   * @param owner the new current owner.
   */
  public void assertOwnership(Component owner) {
    exceptionIfDisposed();
    this.ownerStack.push(owner);
  }

  /**
   * <p>Closes this document by passing {@link Document.BasicState#CLOSED} to {@link #setState(com.belsatro.jadice.document.Document.State)} thereby attempting
   * to transit to the desired {@link Document.BasicState#CLOSED} state. {@link DocumentInterceptor}s may intervene with this state transition.</p> <p>In case the
   * transition from the current to {@link Document.BasicState#CLOSED} succeeds this document is {@link #dispose()}ed.</p> <p>The document is not closed if
   * {@link #setState(com.belsatro.jadice.document.Document.State)} returned <code>false</code>; e.g. when a DocumentInterceptor vetoes against the new state.</p>
   *
   * @return <code>true</code> if the document was closed, <code>false</code> if {@link #setState(com.belsatro.jadice.document.Document.State)} returned
   * <code>false</code>.
   */
  public boolean close() {
    // Interceptors can veto the CLOSED transition; only an accepted transition leads to disposal.
    final boolean closed = setState(Document.BasicState.CLOSED);
    if (closed)
      dispose();
    return closed;
  }

  /**
   * Disposes this document and all associated resources. The document is unusable afterwards. Subsequent calls to {@link #dispose()} have no effect.
   */
  public void dispose() {
    // Disposing the delegate comes last, so isDisposed stays false until the listener and
    // interceptor supports have detached. A second call is skipped once the delegate reports
    // disposed.
    if (!isDisposed()) {
      this.listenerSupport.dispose();
      this.interceptorSupport.dispose();

      this.threadProxyPageList.dispose();
      this.ownerStack.clear();
      this.delegate.dispose();
    }
  }

  /**
   * Returns whether this has been disposed of.
   *
   * @return <code>true</code> if the wrapped document has been disposed of.
   */
  public boolean isDisposed() {
    // The disposed state belongs to the delegate, so disposing the wrapped document directly also
    // makes this wrapper report disposed.
    return this.delegate.isDisposed();
  }

  /**
   * If this document has been asserted any owner, the most recently asserted is returned.
   *
   * @return the most recently asserted owner or <code>null</code> if none owner has been asserted by now.
   */
  public Component getCurrentOwner() {
    return this.ownerStack.isEmpty() ? null : this.ownerStack.peek();
  }

  /**
   * 
   * @return the wrapped {@link Document}
   */
  Document getDelegate(){
    return this.delegate;
  }
  
  /**
   * Retrieves the name of the wrapped document.
   *
   * @return this document's name.
   */
  public String getName() {
    return this.delegate.getName();
  }

  /**
   * Returns the page at the given index.
   *
   * @param index the index of the page
   * @return the page at the given index of the wrapped document.
   */
  public Page getPage(int index) {
    return delegate.getPage(index);
  }

  /**
   * <p>Returns the index of the given page.</p>
   *
   * @param p the page to ask for.
   * @return the index of the page in the wrapped document.
   */
  public int getPageIndex(Page p) {
    return delegate.getPageIndex(p);
  }

  /**
   * Returns the page at the given index.
   *
   * @param index the index of the page
   * @param ensureContent passed on to the wrapped document.
   * @return the page at the given index of the wrapped document.
   */
  public Page getPage(int index, boolean ensureContent) {
    return delegate.getPage(index, ensureContent);
  }

  /**
   * Gets the page count of the wrapped document.
   *
   * @return number of pages of this document.
   * @see #getPages()
   */
  public int getPageCount() {
    return delegate.getPageCount();
  }

  /**
   * Returns the document's pages wrapped into a {@link SwingThreadProxyEventList}.
   *
   * @return all document pages.
   */
  public EventList<Page> getPages() {
    // Always the same proxy list instance, not the wrapped document's own page list.
    exceptionIfDisposed();
    return this.threadProxyPageList;
  }

  /**
   * @return this document's associated permissions.
   */
  public Permissions<Document> getPermissions() {
    return this.delegate.getPermissions();
  }

  /**
   * Retrieves the property map of this document.
   *
   * @return the property map of this document.
   */
  public Map<String, Object> getProperties() {
    return this.delegate.getProperties();
  }

  /**
   * Determines the state of this document. The state of a document is described by {@link State} instances.
   *
   * @return the state of this document.
   */
  public State getState() {
    return this.delegate.getState();
  }

  /**
   * Removes the given {@link DocumentInterceptor} from this document. After removing, the interceptor will no longer be consulted on state changes.
   */
  public void removeDocumentInterceptor(DocumentInterceptor interceptor) {
    // After disposal, removing is silently ignored.
    if (!isDisposed())
      this.interceptorSupport.removeDocumentInterceptor(interceptor);
  }

  /**
   * Removes the given {@link DocumentListener} from this document.
   */
  public void removeDocumentListener(DocumentListener listener) {
    if (!isDisposed())
      this.listenerSupport.removeDocumentListener(listener);
  }

  /**
   * Renounces the ownership of the given owner.
   *
   * @param owner the owner to not longer be allowed doing something with the document
   */
  public void renounceOwnership(Component owner) {
    if (!isDisposed()) {
      // Stack.remove removes the earliest pushed occurrence; if the owner is absent, nothing
      // changes.
      this.ownerStack.remove(owner);
    }
  }

  /**
   * Sets this document name to the given name, later on the event dispatch thread.
   *
   * @param name the new name
   */
  public void setName(final String name) {
    // This is asynchronous, so getName() right after this call may still return the old name.
    TGASwingUtil.invokeLater(new Runnable() {
      public void run() {
        delegate.setName(name);
      }
    });
  }

  /**
   * Sets the state of the wrapped document.
   *
   * @param newState the target state.
   * @return <code>true</code> if this document was allowed to transit to the new state and actually did so, <code>false</code> otherwise.
   */
  public boolean setState(final Document.State newState) {
    // Unlike setName, the caller gets the delegate's transition result, so it can tell whether an
    // interceptor vetoed.
    return TGASwingUtil.callNow(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Boolean.valueOf(delegate.setState(newState));
      }
    }).booleanValue();
  }

  /**
   * Retrieves this document's associated {@link Metadata}.
   *
   * @return the {@link Metadata} of the wrapped document.
   */
  public Metadata getMetadata() {
    return this.delegate.getMetadata();
  }

  /**
   * Asserts this document to be not disposed.
   *
   * @throws IllegalStateException if this document has been disposed
   */
  protected void exceptionIfDisposed() {
    if (isDisposed())
      throw new IllegalStateException("Operation not possible. UI Document has been disposed of.");
  }

  /**
   * Always returns the {@link Document} instance supplied upon this instance's construction.
   */
  @Override
  public Document getSourceDocument() {
    // This is the same object that getDelegate() returns.
    return delegate;
  }
}
