/*
 * Bridges state-change approval from the wrapped document to interceptors registered on the UI
 * document. The constructor registers this object as an interceptor on the delegate. When asked
 * for approval, it queries each UI-level interceptor on the event dispatch thread, passing the UI
 * document as the source. dispose clears the list and unregisters from the delegate.
 */
package com.belsatro.jadice.swing;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentInterceptor;
import com.belsatro.util.base.Objects;
import com.belsatro.util.swing.TGASwingUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

class SwingUIDocumentInterceptorSupport implements DocumentInterceptor {

  /**
   * Copy-on-write lets the approval loop iterate a snapshot while interceptors are added or
   * removed.
   */
  private final CopyOnWriteArrayList<DocumentInterceptor> interceptors = new CopyOnWriteArrayList<DocumentInterceptor>();

  private final SwingUIDocument uiDocument;

  public SwingUIDocumentInterceptorSupport(SwingUIDocument uiDocument) {
    super();
    this.uiDocument = uiDocument;
    this.uiDocument.getDelegate().addDocumentInterceptor(this);
  }

  /**
   * Adds the interceptor
   *
   * @param interceptor the interceptor
   */
  void addDocumentInterceptor(DocumentInterceptor interceptor) {
    Objects.assertNotNull("interceptor", interceptor);
    // Adding the same interceptor twice is a no-op.
    this.interceptors.addIfAbsent(interceptor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean approveStateChange(final Document source, final Document.State oldState, final Document.State newState) {
    // With no interceptors the change is approved without a call onto the event dispatch thread.
    if(this.interceptors.size() > 0) { // fast get out 
      return TGASwingUtil.callNow(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          for(DocumentInterceptor interceptor : interceptors) {
            // The first veto ends the loop, and later interceptors are not consulted.
            if(!interceptor.approveStateChange(uiDocument, oldState, newState))
              return false;
          }
          return true;
        }
      });
    } else {
      return true;
    }
  }

  /**
   * Removes an interceptor
   *
   * @param thisInterceptor the interceptor to remove
   * @return <code>true</code> if no {@link DocumentInterceptor}s are left
   */
  boolean removeDocumentInterceptor(DocumentInterceptor thisInterceptor) {
    if(thisInterceptor != null) {
      this.interceptors.remove(thisInterceptor);
    }
    return this.interceptors.isEmpty();
  }

  /**
   * Disposes the implementation
   */
  void dispose() {
    this.interceptors.clear();
    this.uiDocument.getDelegate().removeDocumentInterceptor(this);
  }

}
