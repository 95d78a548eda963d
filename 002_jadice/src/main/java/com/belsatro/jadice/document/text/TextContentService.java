package com.belsatro.jadice.document.text;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.internal.text.AsynchronousTextContentService;
import com.belsatro.jadice.document.internal.text.DefaultTextContentService;
import com.belsatro.util.concurrent.tasks.TaskExecutor;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * Offers access to textual content of a Page, that is the glyphs of a Page.
 */
public abstract class TextContentService {

    /**
     * Holds an operation result
     */
    public class TextContentResult {
        /**
         * Non-static inner class, so an instance can only be created through an enclosing
         * TextContentService, as in service.new TextContentResult(page).
         */
        private final Page page;

        /**
         * Constructor
         * 
         * @param page
         *           the content rebuild page.
         */
        public TextContentResult(final Page page) {
            // The page is stored as given; a null page is not rejected.
            this.page = page;
        }

        /**
         * @return the text content rebuild page.
         */
        public Page getPage() {
            return page;
        }
    }

    /**
     * Shared synchronous instance. It is created on the first call to getInstance() and then kept
     * for the lifetime of the class.
     */
    private static DefaultTextContentService service;

    /**
     * Return a synchronous instance of the {@link TextContentService}
     * 
     * @return the default instance
     */
    public static synchronized TextContentService getInstance() {
        // Both factory methods synchronize on the class, so concurrent first calls create only one
        // default service.
        if (null == service) {
            service = new DefaultTextContentService();
        }
        return service;
    }

    /**
     * Return an asynchronous instance of the {@link TextContentService}
     * 
     * @param executor
     *           the TaskExecutor to use.
     * @return an asynchronous instance.
     */
    public static synchronized TextContentService getInstance(final TaskExecutor<TextContentResult> executor) {
        // Unlike the no-argument variant, every call creates a new asynchronous service. Nothing
        // is cached or shared here.
        return new AsynchronousTextContentService(executor);
    }

    /**
     * Returns the aggregated selection of all glyphs in the given page which are either partly or completely inside the
     * given area which must have been scaled to page-level zoom factor (100%).
     * 
     * @param page
     *           the document page.
     * @param area
     *           the area in page coordinates.
     * @return the selection inside the given area.
     */
    public abstract Selection getSelectionInArea(Page page, Rectangle area);

    /**
     * Returns the aggregated selection of all glyphs in the given page which are either partly or completely confined
     * by the reactangle satisfying <code>(x,y)</code>,<code>(endX, endY)</code> which must have been scaled to be with
     * Page coordinates.
     * 
     * This method us usually more precise than {@link #getSelectionInArea(Page, Rectangle)}, since glyphs which are
     * partly in the confining area might have their center or starting point outside of that area.
     * 
     * @param page
     *           the page
     * @param startPoint
     *           the starting point.
     * @param endPoint
     *           the ending point.
     * @return the selection confined by the given start and end point.
     */
    public abstract Selection getSelectionBetween(Page page, Point2D startPoint, Point2D endPoint);

    /**
     * Returns the aggregated selection of all glyphs in the given page which are either partly or completely confined
     * by the reactangle satisfying <code>(x,y)</code>,<code>(endX, endY)</code> which must have been scaled to be with
     * Page coordinates. The selection is aggregated according to the granularity.
     * 
     * This method us usually more precise than {@link #getSelectionInArea(Page, Rectangle)}, since glyphs which are
     * partly in the confining area might have their center or starting point outside of that area.
     * 
     * @param page
     *           the page
     * @param startPoint
     *           the starting point.
     * @param endPoint
     *           the ending point.
     * @param granularity
     *           the granularity to join glyphs into.
     * @return the selection confined by the given start and end point.
     */
    public abstract Selection getSelectionBetween(Page page, Point2D startPoint, Point2D endPoint, Granularity granularity);

    /**
     * Returns the selection for the whole Page.
     * 
     * @param page
     *           the page
     * @return the selection of the whole page.
     */
    public abstract Selection getSelection(Page page);

    /**
     * Check whether the given page may possibly be selectable at the given point.
     * 
     * @param page
     *           the page in question.
     * @param point
     *           the point
     * @return true in case the given page might have a selection at the given point.
     */
    public abstract boolean isSelectableAt(Page page, Point2D point);

    /**
     * Removes all selectable text from memory
     * 
     * @param page
     *           the page which content should be released.
     */
    public abstract void purgeTextContent(Page page);

}
