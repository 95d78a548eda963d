package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.text.Granularity;
import com.belsatro.jadice.document.text.TextContentService;
import com.belsatro.util.concurrent.tasks.TaskExecutor;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A text proxy extracts text from a document based on the document's
 * structure. This may lead to a simple list of instances of {@link Word}.
 * 
 * @see #getTextContent(Page, Priority)
 * @see #getElementAt(Page, Point2D)
 */
public abstract class TextContentServiceInternal extends TextContentService {

  /**
   * Ways to compute text content.
   */
  public static enum Priority {LOW, MEDIUM, EXPLICIT};

  /**
   * The internally used <tt>DefaultTextContentService</tt>.
   */
  private static DefaultTextContentService service;

  /**
   * {@link TextContentServiceListener}s that are notified, whenever a <tt>Page</tt>'s text content has been changed..
   */
  private static List<TextContentServiceListener> listenerList = Collections.synchronizedList (new ArrayList<TextContentServiceListener> ());

  /**
   * Unregister <tt>TextContentServiceListener</tt>.
   */
  public void removeListener (TextContentServiceListener listener) {
    if (null != listener) listenerList.remove (listener);
  }

  /**
   * Register <tt>TextContentServiceListener</tt>.
   */
  public void addListener (TextContentServiceListener listener) {
    // Null is ignored. The list is static, so a listener registered on any instance is notified by
    // all of them.
    if (null != listener) listenerList.add (listener);
  }

  /**
   * Notifies all <tt>TextContentServiceListener</tt>s.
   */
  protected static void firePageTextContentChanged (Page page, PageTextContent content) {
    // Calls listeners on the calling thread, in registration order.
    for (TextContentServiceListener listener : new ArrayList<TextContentServiceListener> (listenerList)) {
      listener.pageTextContentChanged (page, content);
    }
  }

  /**
   * Returns an instance of the <tt>DefaultTextContentService</tt>.
   */
  public static synchronized TextContentServiceInternal getInstance () {
    // Created lazily once; the synchronized method keeps concurrent first calls from creating two
    // services.
    if (null == service) {
      service = new DefaultTextContentService ();
    }
    return service;
  }

  /**
   * Returns an instance of <tt>AsynchronousTextContentService</tt> using the provided <tt>TaskExecutor</tt>.
   */
  public static synchronized TextContentServiceInternal getInstance (TaskExecutor<TextContentResult> taskExecutor) {
    // Not cached: every call returns a new asynchronous service.
    return new AsynchronousTextContentService (taskExecutor);
  }

  /**
   * Returns the <tt>ElementPath</tt> from the given <tt>location</tt>.
   */
  public abstract ElementPath getElementAt (Page page, Point2D location);

  /**
   * Returns the <tt>PageTextContent</tt> from the specfied <tt>Page</tt>. In case we have no <tt>PageTextContent</tt>,
   * it gets created.
   * 
   * @param page
   *          the <tt>Page</tt>.
   * @param priority
   *          the <tt>priority</tt>.
   */
  public PageTextContent getTextContent (Page page, Priority priority) {
    // A null area requests the text content of the whole page.
    return getTextContent (page, null, priority);
  }

  /**
   * Returns the <tt>PageTextContent</tt> from the specfied <tt>Page</tt>. In case we have no <tt>PageTextContent</tt>,
   * it gets created.
   * 
   * @param page
   *          the <tt>Page</tt>.
   */
  public PageTextContent getTextContent (Page page) {
    return getTextContent (page, Priority.LOW);
  }

  /**
   * Returns the <tt>PageTextContent</tt> from the specfied <tt>Page</tt> in a specified <tt>area</tt>. In case we have no <tt>PageTextContent</tt>,
   * it gets created.
   * 
   * @param page the <tt>Page</tt>.
   * @param area the <tt>Rectangle2D</tt>, in which we want to have text contents.
   * @param priority the <tt>priority</tt>.
   */
  public abstract PageTextContent getTextContent (Page page, Rectangle2D area, Priority priority);

  public abstract Selection getSelectionBetween (Page page, ElementPath start, ElementPath end, Granularity granularity);

}
