package com.belsatro.jadice.swing.internal;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.internal.sparse.SparseDocument;
import com.belsatro.jadice.swing.SwingUIDocument;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.base.internal.glazedlists.SparseEventList;
import com.belsatro.util.swing.internal.glazedlists.SparseSwingThreadProxyEventList;

import java.awt.Component;
import java.util.Map;

/**
 * <p>
 * Wrapper {@link Document implementation} that guarantees that the underlying
 * {@link Document} is accessed for read-access in the AWT-thread, only.
 * </p>
 * 
 * <p>
 * Clients <b>must</b> access the {@link Document} via an instance of
 * {@link SparseSwingUIDocument} to accomplish this behavior.
 * </p>
 */
public class SparseSwingUIDocument extends SwingUIDocument implements SparseDocument {
  private final SparseDocument doc;
  
  /**
   * <p>
   * Return an instance implementing the {@link UIDocument} interface plus all those interfaces from the original
   * document.
   * </p>
   * 
   * <p> 
   * Attention: On multiple invocations of the respective method for the same {@link SparseDocument} instance this method returns
   * <b>the same</b> {@link SwingUIDocument instance} of the previous invocation.
   * </p>
   * 
   * @param document
   *          the {@link SparseDocument} to retrieve the {@link SparseSwingUIDocument} from.
   * 
   * @return a synchronized instance of the {@link SwingUIDocument}. This instance may already have been created before.
   * 
   * @throws IllegalStateException
   *           if the document is <i>disposed</i> according to {@link Document#isDisposed()}.
   */
  public static synchronized UIDocument<Component> get(SparseDocument document) {
    // Null returns null and is checked before the disposed check.
    if (null == document) {
      return null;
    }
    
    if (document.isDisposed()) {
      throw new IllegalStateException("Operation not possible. Document to be wrapped has been disposed of.");
    }
    
    // An already wrapped document is returned as is, so wrappers never nest.
    if (document instanceof SparseSwingUIDocument) {
      return (SparseSwingUIDocument) document;
    }
    
    /*
     * Cache in properties
     */
    Map p = document.getProperties();
    // The wrapper is cached in the document's own properties under this class name. Repeated calls
    // therefore return the same instance. Because the method is synchronized, concurrent first
    // calls cannot create two wrappers here.
    String key = SparseSwingUIDocument.class.getName();
    SparseSwingUIDocument result = (SparseSwingUIDocument) p.get(key);
    if (null == result) {
      p.put(key, result = new SparseSwingUIDocument(document));
    }
    
    return result;
  }
  
  protected SparseSwingUIDocument(SparseDocument doc) {
    super(doc);
    this.doc = doc;
  }

  /**
   * @see com.belsatro.jadice.swing.SwingUIDocument#createThreadProxyList(com.belsatro.jadice.document.Document)
   * */
  @Override
  protected EventList<Page> createThreadProxyList(Document document) {
    // Uses the argument, not the field, and requires it to be a SparseDocument.
    SparseEventList pages = ((SparseDocument) document).getPages();
    
    // Hold the read lock of the pages list while the proxy list is created.
    pages.getReadWriteLock().readLock().lock();
    // The pages list cannot be written while the proxy list is built from it. The finally block
    // releases the lock even if construction throws.
    try {
      return new SparseSwingThreadProxyEventList(pages);
    } finally {
      pages.getReadWriteLock().readLock().unlock();
    }
  }

  /**
   * @see com.belsatro.jadice.document.internal.sparse.SparseDocument#isPageMaterialized(int)
   */
  public boolean isPageMaterialized(int pageIndex) {
    // Delegates straight to the wrapped document, not through the thread proxy.
    return doc.isPageMaterialized(pageIndex);
  }

  /**
   * @see com.belsatro.jadice.document.internal.sparse.SparseDocument#getMaterializedPage(int)
   */
  @Override
  public Page getMaterializedPage(int pageNumber) {
    return doc.getMaterializedPage(pageNumber);
  }

  /**
   * @see com.belsatro.jadice.document.internal.sparse.SparseDocument#getPages()
   */
  @Override
  public SparseEventList<Page> getPages() {
    // The cast goes through Object to bypass generic type checks. It only succeeds at runtime if
    // the superclass list is a SparseEventList.
    return (SparseEventList<Page>) (Object) super.getPages();
  }
  
  
  @Override
  public void disposePage(int pageNumber) {
    doc.disposePage(pageNumber);
  }
}
