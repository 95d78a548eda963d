package com.belsatro.jadice.document;

/**
 * A DocumentInterceptor can be used to implement a policy that vetoes or allows of (potential) document changes. Every
 * method acknowledges the execution of the method by the returned boolean. Every document offers to add the
 * {@link DocumentInterceptor}, compare the methods of {@link Document}.
 */
public interface DocumentInterceptor
{
  /**
   * Tests if a state change of the given document from an old to new state is allowed. If no interceptor disapproves
   * of this, the state change may be execute.
   * <p>
   * Disallowing or allowing of state changes must be handled.
   * 
   * @param document
   *        the document
   * @param oldState
   *        The state before the potential change
   * @param newState
   *        The new state
   * @return <code>true</code> if the change is allowed by this interceptor, <code>false</code> to break the chain of
   *         execution and deny the change.
   */
  boolean approveStateChange(Document document, Document.State oldState, Document.State newState);
}
