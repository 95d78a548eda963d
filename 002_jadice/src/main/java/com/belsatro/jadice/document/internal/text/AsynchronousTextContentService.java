package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.text.TextContentService;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.mm.CacheManager;

import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;

/**
 * A {@link TextContentService} which uses a background thread (i.e. {@link TaskExecutor}) to compute the page's context and looks after the
 * text content cache.
 */
public class AsynchronousTextContentService extends DefaultTextContentService {

  /**
   * Equality and hash use only the page, so tasks for the same page compare equal whatever their
   * roi or priority.
   */
  private final class CreateTextContentTask implements Task<TextContentService.TextContentResult> {
    private final Page page;
    private final Rectangle2D roi;
    private final TextContentServiceInternal.Priority priority;

    
    private CreateTextContentTask (Page page, Rectangle2D roi, TextContentServiceInternal.Priority priority) {
      this.page = page;
      this.roi = roi;
      this.priority = priority;
    }

    @Override
    public TextContentService.TextContentResult call () throws Exception {
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("Start asynchronous TextContent creation for " + page);
      // Runs the synchronous computation of the superclass on the executor's thread. Its return
      // value is dropped, and only the page is reported.
      AsynchronousTextContentService.super.getTextContent(page, roi, priority);
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("Completed asynchronous TextContent creation for " + page);
      return new TextContentResult(page);
    }

    @Override
    public int hashCode () {
      final int prime = 31;
      int result = 1;
      result = prime * result + (page == null ? 0 : page.hashCode());
      return result;
    }

    @Override
    public boolean equals (Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      CreateTextContentTask other = (CreateTextContentTask) obj;
      if (page == null) {
        if (other.page != null)
          return false;
      } else if (!page.equals(other.page))
        return false;
      return true;
    }

  }

  private static final Logger                                              LOGGER = LoggerFactory
                                                                                      .getLogger(AsynchronousTextContentService.class);

  private final TaskExecutor<TextContentService.TextContentResult> taskExector;

  public AsynchronousTextContentService (final TaskExecutor<TextContentService.TextContentResult> defaultTaskExecutor) {
    this.taskExector = defaultTaskExecutor;
  }

/**
 * Retrieves the {@link TextContent} object describing the contents and layout of a particular page.
 * Retrieval of the page content is executed asynchronously by means of the {@link TaskExecutor}. If
 * the page's text content is already available from the cache this method just returns the available
 * information. If the page content is about to be created and/or layouted, the method returns immediately
 * an empty {@link TextContent}. This will be replaced by a valid instance later. To get notified
 * when page content creation has completed the <code>TextContentService@submitCompleteTextContentTask(Task, Priority)</code>
 * must have been called to ensure the proper task initialization prior this method being called.
 * 
 * @param page
 *          The page for which the TextContent object is to be created.
 * @param roi
 *          Area of interest (could be null for the whole page area, i.e. page size) to create and layout. The area of interest does not affect
 *          the actual page bounds but defines a region to layout into.
 * @param priority
 *          The priority used to compute the text content
 * @return The text content of a page.
 */

  @Override
  public PageTextContent getTextContent (final Page page, Rectangle2D roi, final TextContentServiceInternal.Priority priority) {
    // A null roi becomes the whole page from the origin. Example: size 595x842 gives (0, 0, 595,
    // 842).
    if (null == roi) {
      // or make use of wildcard and cache it differently
      Dimension2D size = page.getSize();
      roi = new Rectangle2D.Float(0f, 0f, (float) size.getWidth(), (float) size.getHeight());
    }

    // One cache entry per page under CACHE_KEY; it may hold an object of any type.
    Object threadLocalData = CacheManager.getDefault().get(page, CACHE_KEY);

    if (LOGGER.isDebugEnabled())
      LOGGER.debug("TextContent requested for " + page);

    // if we're at a high priority, bypass the cache and force recompute now
    if (priority.ordinal() <= TextContentServiceInternal.Priority.LOW.ordinal() && null != threadLocalData) {
      // A hit needs a valid PageTextContent. A BasicPageTextContent must also cover roi, while
      // other PageTextContent types skip the area check.
      if (threadLocalData instanceof PageTextContent && ((PageTextContent) threadLocalData).isValid()
          // fully layouted pages might hit here
          && (!(threadLocalData instanceof BasicPageTextContent) || ((BasicPageTextContent) threadLocalData).isAreaCovered(roi))) {
        if (LOGGER.isDebugEnabled())
          LOGGER.debug("TextContent cache hit for " + page);

        return (PageTextContent) threadLocalData;
      }
    }
    // create a new task which layouts the page data and
    // doesn't block the current thread

    taskExector.execute(new CreateTextContentTask(page, roi, priority));

    if (LOGGER.isDebugEnabled())
      LOGGER.debug("TextContent cache MISS for " + page);

    // Empty placeholder stamped with the page's current mod count. Callers see no glyphs until the
    // task completes.
    return new BasicPageTextContent(page, page.getModCount(), Collections.<Glyph> emptyList(), (VisualBoundsProcessor) null, null);
  }

}
