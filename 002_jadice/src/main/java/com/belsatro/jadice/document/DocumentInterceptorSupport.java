package com.belsatro.jadice.document;

import com.belsatro.util.base.Objects;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A support class to centralize the document interceptor stuff. Mainly to delegate function from {@link BasicDocument}
 * 
 *
 */
class DocumentInterceptorSupport
    implements DocumentInterceptor
{
  private static final Logger log = LoggerFactory.getLogger( DocumentInterceptorSupport.class);

  /**
   * Copy-on-write lets interceptors be added or removed while a veto round is iterating.
   */
  private final CopyOnWriteArrayList<DocumentInterceptor> interceptors = new CopyOnWriteArrayList<DocumentInterceptor>();

  /**
   * Adds an interceptor to the list of interceptors.
   * 
   * @param interceptor
   *        the interceptor
   */
  void addDocumentInterceptor(DocumentInterceptor interceptor)
  {
    Objects.assertNotNull("interceptor", interceptor);

    // Registering the same interceptor twice has no effect, so each one is asked once per change.
    interceptors.addIfAbsent(interceptor);
  }

  public boolean approveStateChange(Document document, Document.State oldState, Document.State newState)
  {
    if (interceptors.size() > 0) {

      // Interceptors are asked in registration order; the first veto stops the round and later
      // ones are not consulted.
      for (DocumentInterceptor interceptor : interceptors) {
        if (!interceptor.approveStateChange(document, oldState, newState)) {
          logDisapprove("stateChange", interceptor);
          return false;
        }
      }

    }
    return true;
  }

  void clear()
  {
    interceptors.clear();
  }

  void logDisapprove(String action, DocumentInterceptor interceptor)
  {
    if (log.isInfoEnabled()) {
      log.info(action + " was disapproved by " + interceptor);
    }
  }

  /**
   * Removes the document interceptor.
   * 
   * @param interceptor
   *        the interceptor
   * @return true when there are no interceptors left
   */
  boolean removeDocumentInterceptor(DocumentInterceptor interceptor)
  {
    if (interceptor != null) {
      interceptors.remove(interceptor);
    }

    // Reports whether the list is empty afterwards, even when the argument was null or not
    // registered.
    return interceptors.isEmpty();
  }

}
