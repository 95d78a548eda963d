package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.event.ListEventListener;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.text.Position;

/**
 * Abstract base class for <code>PageLayout</code>s. Contains the basic
 * validation logic (calling {@link #doLayout()} if necessary) and
 * page-list-maintenance.
 * 
 */
abstract class AbstractPageLayout implements PageLayout, ListEventListener<Page> {

  /**
   * Sentinel used instead of null, so pageList is never null. No listener is ever registered on
   * it.
   */
  private static final EventList<Page> DUMMY_EMPTY_LIST = GlazedLists.eventListOf();

  protected final AtomicBoolean renderingValid = new AtomicBoolean(false);

  protected final PageView view;
  protected EventList<Page> pageList = DUMMY_EMPTY_LIST;

  /**
   * Creates a new page layout for a given {@link PageView}.
   * 
   * @param view
   *          the {@link PageView} to manage
   */
  public AbstractPageLayout(PageView view) {
    this.view = view;
  }

  @Override
  public void validate() {
    // Marked valid before doLayout runs. A validate() reached from inside doLayout therefore
    // returns at once instead of recursing into another layout.
    if (!renderingValid.getAndSet(true)) {
      doLayout();
    }
  }

  @Override
  public void invalidate() {
    renderingValid.set(false);
  }

  /**
   * Recalculates the layout.
   */
  protected abstract void doLayout();

  @Override
  public void setPageList(EventList<Page> pages) {
    // no change, no update
    if (pageList == pages) {
      return;
    }
    if (null != this.pageList && this.pageList != DUMMY_EMPTY_LIST) {
      this.pageList.removeListEventListener(this);
    }
    // A null argument is replaced by the sentinel, so afterwards getPageList-style reads never see
    // null.
    this.pageList = pages != null ? pages : DUMMY_EMPTY_LIST;
    if (null != this.pageList && (this.pageList != DUMMY_EMPTY_LIST)) {
      this.pageList.addListEventListener(this);
      if (!this.pageList.isEmpty()) {
        // Invalidated first, so the new list is laid out before moving to the first page. The
        // invalidate() below comes last and forces the next validate() to lay out again.
        invalidate();
        setCurrentPageIndex(0);
      }
    }
    invalidate();
  }

  @Override
  public abstract RenderedPage findPageNextTo(Point p);

  @Override
  public int getAdjacentNavigationIndex(Rectangle visibleRect, Position.Bias direction) {
    // Steps one page and clamps to the list. With 5 pages: current 4 forward gives 4, and current
    // 0 backward gives 0. An empty list also yields 0.
    return Math.max(0, Math.min(pageList.size() - 1, getCurrentPageIndex(visibleRect) + (direction == Position.Bias.Forward ? 1 : -1)));
  }

  /**
   * Call when the layout knows it has changed in size and therefore needs to
   * be revalidated. Automatically flushes the invalidation if it is on the AWT
   * thread. Will revalidate the enclosing {@link PageView} and all of its
   * ancestors.
   */
  protected void revalidateView() {
    view.revalidate();
    if (SwingUtilities.isEventDispatchThread()) {
      // Flushed only on the event dispatch thread, because RepaintManager must be used from that
      // thread. Elsewhere, revalidate() alone queues the work.
      RepaintManager.currentManager(view).validateInvalidComponents();
    }
  }

  /**
   * The preferred size is just the aggregated layout width
   * of the layout's rendered pages along with the aggregated
   * height.
   * 
   * @return The layout's preferred size to be presented as
   *         page view's preferred size while it is enclosed
   *         into a {@link javax.swing.JViewport}.
   */
  @Override
  public Dimension getPreferredSize(Dimension viewportSize) {
    return getAggregateBounds().getSize();
  }

  @Override
  public boolean canHandle(Document doc) {
    return true;
  }

}
