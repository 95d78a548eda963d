package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;

/**
 * A prefetcher gets notified when a page is about to be rendered, laid out or printed. At this
 * point in time, a prefetcher normally instantiates pages preemtively, thus causing the page content
 * (e.g. image data) to be loaded. When the page is then actually rendered, laid out or printed, this
 * content data is already available and can be used without blocking.
 */
public interface Prefetcher {
  /**
   * Notifies the receiving prefetcher to prefect the content of <code>page</code>.
   * 
   * @param page The page to be prefetched
   */
  public void doPrefetch(Page page);

}
