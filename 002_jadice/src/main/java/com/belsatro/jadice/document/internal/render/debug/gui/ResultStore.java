/*
 * Collects debug results in a Glazed Lists event list that the GUI observes, and drops any result
 * the current filter rejects. Every write takes the list's write lock. The filter can be swapped
 * at any time from another thread, and it never becomes null.
 */
package com.belsatro.jadice.document.internal.render.debug.gui;

import com.belsatro.jadice.document.internal.render.debug.DebugOptions;
import com.belsatro.jadice.document.internal.render.debug.DebugResult;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import ca.odell.glazedlists.util.concurrent.Lock;

class ResultStore {
  private final BasicEventList<DebugResult> debugResultsList = new BasicEventList<DebugResult>();
  /**
   * Volatile so that a filter swapped by the GUI is seen by the thread adding results. It is read
   * without taking the list lock.
   */
  private volatile DebugResultFilter  resultFilter;

  public ResultStore() {
    if(DebugOptions.DEBUG_INITIALLY_ACCEPT_PARTIAL_RESULTS) {
      resultFilter = new AcceptingDebugResultFilter();
    } else {
      resultFilter = new RejectingDebugResultFilter();
    }
  }

  void addDebugResult(DebugResult result) {
    // Rejected results are dropped here, before the lock is taken, so they never reach the list or
    // its listeners.
    if(resultFilter.isAccepted(result)) {
      Lock writeLock = debugResultsList.getReadWriteLock().writeLock();
      writeLock.lock();
      try {
        debugResultsList.add(result);
      } finally {
        writeLock.unlock();
      }
    }
  }
  
  void clearList() {
    Lock writeLock = debugResultsList.getReadWriteLock().writeLock();
    writeLock.lock();
    try {
      debugResultsList.clear();
    } finally {
      writeLock.unlock();
    }
  }
  
  void setDebugResultFilter(DebugResultFilter resultFilter) {
    // Null turns into a filter that rejects everything, so addDebugResult never has to check for
    // null.
    if(resultFilter == null) {
      this.resultFilter = new RejectingDebugResultFilter();
    } else {
      this.resultFilter = resultFilter;
    }
  }
  
  EventList<DebugResult> getResultsList() {
    return debugResultsList;
  }
  
  private static class AcceptingDebugResultFilter implements DebugResultFilter {

    @Override
    public boolean isAccepted(DebugResult result) {
      return true;
    }
  }
  
  private static class RejectingDebugResultFilter implements DebugResultFilter {

    @Override
    public boolean isAccepted(DebugResult result) {
      return false;
    }
  }
}
