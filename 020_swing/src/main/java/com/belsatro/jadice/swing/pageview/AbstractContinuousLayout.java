package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the current drawing of pages of the PageView in one or
 * multiple columns and the current Rectangle of interest
 */
public abstract class AbstractContinuousLayout extends AbstractPageLayout {

  private int lastPrescribedPageIndex = -1;
  protected int currentPageIndexCache = -1;
  private Rectangle lastVisibleRect = new Rectangle();

  protected final ArrayList<RenderedPage> renderedPages = new ArrayList<RenderedPage>();
  protected final Rectangle aggregateBounds = new Rectangle();

  /**
   * Creates a new page layout for a given {@link PageView}.
   * 
   * @param view
   *          the {@link PageView} to manage
   */
  public AbstractContinuousLayout(PageView view) {
    super(view);
  }

  @Override
  public void setPageList(EventList<Page> pageList) {
    // Caches are reset before the super call. super.setPageList may call setCurrentPageIndex(0),
    // and resetting afterwards would discard that result.
    renderedPages.clear();
    currentPageIndexCache = -1;
    lastPrescribedPageIndex = -1;
    super.setPageList(pageList);
  }

  @Override
  public void setCurrentPageIndex(int newPageIndex) {
    validate();
    // Out-of-range indexes are clamped to the rendered pages. With no rendered pages, size() - 1
    // is -1, so the method returns without scrolling or firing.
    if (newPageIndex < 0)
      newPageIndex = 0;
    if (newPageIndex >= renderedPages.size())
      newPageIndex = renderedPages.size() - 1;
    if (newPageIndex < 0)
      return;

    view.scrollRectToVisible(renderedPages.get(newPageIndex).getBounds());
    currentPageIndexCache = newPageIndex;
    // Remembered so getCurrentPageIndex keeps this page current while it is still visible, even
    // when it does not contain the viewport centre.
    lastPrescribedPageIndex = newPageIndex;
    view.currentPageIndexMayHaveChanged();
  }

  @Override
  public List<RenderedPage> getRenderedPages() {
    validate();
    return renderedPages;
  }

  @Override
  public Rectangle getAggregateBounds() {
    validate();
    return aggregateBounds;
  }

  @Override
  public int getCurrentPageIndex(Rectangle visibleRect) {
    validate();
    if (currentPageIndexCache >= 0 && visibleRect.equals(lastVisibleRect))
      return currentPageIndexCache;
    // Copied so later changes the caller makes to visibleRect cannot alter the cache key.
    lastVisibleRect = new Rectangle(visibleRect);
    currentPageIndexCache = 0;

    // try to save the day by using the last prescribed page if possible
    if (lastPrescribedPageIndex >= 0 && lastPrescribedPageIndex < renderedPages.size() && renderedPages.get(lastPrescribedPageIndex).getBounds().intersects(visibleRect)) {
      currentPageIndexCache = lastPrescribedPageIndex;
    } else {
      // in case it fails, reset it so it isn't used unwillingly next time
      lastPrescribedPageIndex = -1;
      // start fresh
      if (!pageList.isEmpty()) {
        // Example: y=1000, height=600 gives yCenter 1300. The page spanning 1300 wins. If 1300
        // falls in a gap, the page before the gap wins. If it lies past every page, the loop ends
        // without a match and the index stays 0.
        int yCenter = visibleRect.y + visibleRect.height / 2;
        for (int i = 0; i < renderedPages.size(); i++) {
          Rectangle r = renderedPages.get(i).getBounds();
          if ((r.y <= yCenter) && ((r.y + r.height) >= yCenter)) {
            currentPageIndexCache = i;
            break;
          }
          if (r.y > yCenter) {
            currentPageIndexCache = Math.max(i - 1, 0);
            break;
          }
        }
      } else {
        currentPageIndexCache = -1;
      }
    }
    return currentPageIndexCache;
  }

  @Override
  public void listChanged(ListEvent<Page> pageListevent) {
    // Events with no changes cause no relayout.
    if (!pageListevent.hasNext())
      return;
    while (pageListevent.nextBlock()) {
      switch (pageListevent.getType()) {
      case ListEvent.INSERT:
        invalidate();
        view.repaint();
        break;
      case ListEvent.UPDATE:
        invalidate();
        view.repaint();
        break;
      case ListEvent.DELETE:
        invalidate();
        view.repaint();
        break;
      }
    }
  }

  @Override
  public RenderedPage getCurrentRenderedPage(Rectangle visibleRect) {
    validate();
    int ci = getCurrentPageIndex(visibleRect);
    if ((ci >= 0) && (ci < renderedPages.size()))
      return renderedPages.get(ci);
    return null;
  }

  @Override
  public RenderedPage getRenderedPage(Page p) {
    validate();
    for (RenderedPage rp : getRenderedPages()) {
      if (rp.getPage() == p)
        return rp;
    }
    return null;
  }

  /**
   * Returns <code>true</code> if, and only if, <code>d</code> contains less
   * than or equal to <code>1000</code> pages.
   */
  @Override
  public boolean canHandle(Document d) {
    if (null == d) {
      return false;
    }
    // Documents with more than 1000 pages are rejected. A null document is rejected as well.
    return d.getPageCount() <= 1000;
  }

}
