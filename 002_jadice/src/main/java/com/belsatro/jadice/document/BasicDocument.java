package com.belsatro.jadice.document;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.base.internal.glazedlists.EventListInterceptor;
import com.belsatro.util.base.internal.glazedlists.InterceptableEventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.Collection;
import ca.odell.glazedlists.util.concurrent.Lock;

/**
 * This is a basic implementation of the {@link Document} interface. It can be used to manually or automatically
 * generate instances in any case when no image reader or writer is available when all paging information is directly
 * available. Since the {@link BasicDocument} contains a number of pages, and each {@link Page} contains references to a
 * number of {@link PageSegment}s, all changes to the document's state are signaled to the
 * {@link Document documents}'s {@link DocumentListener}s.
 * 
 * The pages of a {@link BasicDocument} can be retrieved and assigned through the {@link Document#getPage(int)} and
 * {@link Document#getPage(int, boolean)} methods. Alternatively the {@link Document#getPages()} method retrieves an
 * {@link EventList} containing the {@link Page}-objects in order.
 * 
 * Please note: {@link #getPage(int)} returns <code>null</code> for a page number beyond the last page, while
 * {@link #getPage(int, boolean) getPage(number, true)} appends empty pages until a page with the requested number
 * exists. Pages must not be <code>null</code>, and every page can only be contained once.
 * 
 * @see Document
 * 
 */
public class BasicDocument extends AbstractDocument
{
  protected static final Logger log = LoggerFactory.getLogger(BasicDocument.class);

  private final EventList<Page> pages;

  /**
   * This runs once when the class is loaded, not once per document.
   */
  static
  {
    // print a warning regarding the unsupported versions of jadice...
    if (!ProductInformation.isRelease())
    {
      log.warn("DO NOT USE IN PRODUCTION ENVIRONMENTS! - This is an unsupported preview release. " + ProductInformation.getVersion());
    }

    if (log.isDebugEnabled())
    {
      log
         .warn("DEBUG MODE ON: Performance may decrease. To switch off, change your logging configuration.");
    }
  }

  /**
   * Creates an empty BasicDocument with the name "-untitled document-" and without any pages.
   * 
   * @see Document#getPage(int)
   * @see Document#getPageCount()
   */
  public BasicDocument()
  {
    this("-untitled document-");
  }

  /**
   * @param name
   *          the name of this document
   */
  public BasicDocument(final String name)
  {
    super(name);

    final BasicInterceptor interceptor = new BasicInterceptor();
    // The same interceptor also vets state changes and refuses any change for a disposed document.
    interceptorSupport.addDocumentInterceptor(interceptor);

    // Every insertion or replacement passes the interceptor before it happens. Null and duplicate
    // pages are refused with an exception rather than a false result.
    this.pages = (EventList) new InterceptableEventList(new BasicEventList<Page>(), interceptor);
    // This forwards page list changes to the document listeners.
    this.pages.addListEventListener(listenerSupport);
  }

  /**
   * Returns the writable {@link Page} list of this {@link Document}.
   * 
   * @throws DocumentStateException
   *           when this document has already been disposed.
   */
  @Override
  public EventList<Page> getPages()
  {
    // This throws once the document is disposed, which is why AbstractDocument.dispose fetches the
    // list before setting the flag.
    exceptionIfDisposed();
    return pages;
  }

  private final class BasicInterceptor implements DocumentInterceptor, EventListInterceptor<Page> 
  {
    /** {@inheritDoc} */
    public boolean approveAddElement(final int index, final Page element)
    {
      if (null == element)
        throw new NullPointerException("Pages must not be null");

      final Lock lock = pages.getReadWriteLock().readLock();
      lock.lock();
      try
      {
        // Duplicates are found with contains, so Page equality decides what counts as the same
        // page.
        if (pages.contains(element))
        {
          throw new IllegalArgumentException("Documents must not contain duplicate pages");
        }
      }
      finally
      {
        lock.unlock();
      }
      return true;
    }

    public boolean approveAddElements(final int index, final Collection<? extends Page> element)
    {
      final Lock lock = pages.getReadWriteLock().readLock();
      lock.lock();
      try
      {
        for (final Page p : element)
        {
          if (null == p)
            throw new NullPointerException("Pages must not be null");

          if (pages.contains(p))
          {
            throw new IllegalArgumentException("Documents must not contain duplicate pages");
          }
        }
      }
      finally
      {
        lock.unlock();
      }
      return true;
    }

    /** {@inheritDoc} */
    public boolean approveSetElement(final int index, final Page oldElement, final Page newElement)
    {
      final Lock lock = pages.getReadWriteLock().readLock();
      lock.lock();
      try
      {
        if (null == newElement)
          throw new NullPointerException("Pages must not be null");
        // Putting a page back into its own slot is allowed. Only a page found elsewhere in the
        // list is refused.
        if (oldElement != newElement && pages.contains(newElement))
        {
          throw new IllegalArgumentException("Documents must not contain duplicate pages");
        }
        return true;
      }
      finally
      {
        lock.unlock();
      }
    }

    /** {@inheritDoc} */
    public boolean approveStateChange(final Document doc, final State oldState, final State newState)
    {
      if (doc.isDisposed())
        return false;
      return true;
    }

    /** {@inheritDoc} */
    public boolean approveRemoveElement(final int index, final Page element)
    {
      // Removals are never vetoed.
      return true;
    }

    public boolean approveRemoveElements(final Collection<? extends Page> element)
    {
      return true;
    }
  }
}
