package com.belsatro.jadice.document;

import com.belsatro.jadice.document.internal.Conf;
import com.belsatro.util.base.collections.ObservableMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a <b>partial</b> implementation of the {@link Page} interface. Extenders are EXPECTED to define the {@link #getSegmentMap()} themselves,
 * however doing so they MUST ensure that the returned map fires events on changes - The easiest way to achieve this is to use
 * {@link ObservableMap} with the listener supplied by {@link #listenerSupport}. If user data is assigned to this page, the {@link #getProperties()}
 * method CAN be used.
 * 
 */
public abstract class AbstractPage implements Page
{
  protected final PageListenerSupport listenerSupport = new PageListenerSupport(this);
  private Map<String, Object> userProperties;
  /**
   * The field is volatile so getModCount sees increments made on other threads.
   */
  private volatile long modCount;

  public AbstractPage()
  {
    Conf.warnUnlessConfigured();
  }

  /** {@inheritDoc} */
  public void addPageListener(final PageListener l)
  {
    // Null listeners are ignored rather than rejected.
    if (l == null)
      return;
    listenerSupport.addPageListener(l);
  }

  void firePageSegmentRemoved(final PageSegment ps, final DocumentLayer l)
  {
    // The count is raised before listeners run, so a listener reading getModCount already sees the
    // new value.
    incrementModCount();
    listenerSupport.firePageSegmentRemoved(this, ps, l);
  }

  void firePageSegmentAdded(final PageSegment ps, final DocumentLayer l)
  {
    incrementModCount();
    listenerSupport.firePageSegmentAdded(this, ps, l);
  }

  /** {@inheritDoc} */
  public void removePageListener(final PageListener l)
  {
    if (l == null)
      return;
    listenerSupport.removePageListener(l);
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, Object> getProperties()
  {
    if (null == userProperties)
    {
      // The map is created on first access with a small initial capacity. Its changes reach page
      // listeners through listenerSupport.
      userProperties = new ObservableMap<String, Object>(new ConcurrentHashMap<String, Object>(1), listenerSupport);
    }
    return userProperties;
  }

  /** the initial value is zero */
  public long getModCount()
  {
    return modCount;
  }

  synchronized void incrementModCount()
  {
    modCount++;
  }

  /**
   * If the invocation delivers <code>null</code>, this page must handle its contents itsself and provide them via subclass-extensions.
   * 
   * @see com.belsatro.jadice.document.Page#getSegmentMap()
   */
  public Map<DocumentLayer, PageSegment> getSegmentMap()
  {
    return null;
  }
}
