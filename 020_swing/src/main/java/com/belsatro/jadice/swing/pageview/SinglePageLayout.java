/*
 * Lays out one page, the current one, centered in the page view. setCurrentPageIndex clamps the
 * index into the list and builds a RenderedPage for it. listChanged keeps the index in step with
 * inserts, deletes and updates of the page list. doLayout sizes and centers the page, revalidating
 * the view when its bounds change.
 */
package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;

class SinglePageLayout extends AbstractPageLayout {
  int currentPageIndex = -1;
  RenderedPage renderedPage;

  public SinglePageLayout(PageView view) {
    super(view);
  }

  public void setCurrentPageIndex(int pageIndex) {
    validate();
    // Skips work only when both the index and the Page object at it are unchanged; a replaced Page
    // at the same index is still rebuilt.
    if (pageIndex == currentPageIndex &&
        null != renderedPage &&
        renderedPage.getPage() == pageList.get(currentPageIndex)) {
      // here we know that the page has indeed *not* changed
      return;
    }

    if (pageList.isEmpty()) {
      renderedPage = null;
      currentPageIndex = -1;
    } else {
      // Out-of-range indices are clamped: with five pages, -3 becomes 0 and 9 becomes 4.
      if (pageIndex < 0) {
        pageIndex = 0;
      }
      if (pageIndex >= pageList.size()) {
        pageIndex = pageList.size() - 1;
      }

      renderedPage = new RenderedPage(pageList.get(pageIndex));
      this.currentPageIndex = pageIndex;
    }
    view.currentPageIndexMayHaveChanged();

    invalidate();
    view.repaint();
  }

  protected void doLayout() {
    if (null == renderedPage) {
      return;
    }
    // A different page now sitting at the current index (e.g. a materialized sparse slot) replaces
    // the rendered one, as in the continuous and grid layouts.
    if (renderedPage.getPage() != pageList.get(currentPageIndex)) {
      renderedPage = new RenderedPage(pageList.get(currentPageIndex));
    }

    final RenderControls rc = view.getPageControls(renderedPage.getPage());
    boolean boundsChanged = renderedPage.updateSize(rc);
    // The size may have changed (because of changed rendercontrols, resize,...)
    final Rectangle bounds = renderedPage.getBounds();
    final int viewHeight = view.getHeight();
    final int viewWidth = view.getWidth();
    // Centers the page when it is smaller than the view and pins it to the edge otherwise: in a
    // view 800 wide, a page 600 wide gets x 100, and a page 1000 wide gets x 0.
    final int horizontalStart = Math.max((viewWidth - bounds.width) / 2, 0);
    final int verticalStart = Math.max((viewHeight - bounds.height) / 2, 0);

    boundsChanged |= renderedPage.setLocation(horizontalStart, verticalStart);
    if (boundsChanged) {
      revalidateView();
    }
  }

  public List<RenderedPage> getRenderedPages() {
    validate();
    if (null != renderedPage) {
      return Collections.singletonList(renderedPage);
    }
    return Collections.emptyList();
  }

  public Rectangle getAggregateBounds() {
    validate();
    return null != renderedPage ? renderedPage.getBounds() : new Rectangle();
  }

  public int getCurrentPageIndex(Rectangle visible) {
    validate();
    return currentPageIndex;
  }

  public void listChanged(ListEvent<Page> event) {
    if (!event.hasNext()) {
      return;
    }
    while (event.nextBlock()) {
      final int changeStart = event.getBlockStartIndex();
      final int changeEnd = event.getBlockEndIndex();
      switch (event.getType()) {
      case ListEvent.DELETE:
        // A deleted block wholly after the current page leaves it in place.
        if (changeStart > currentPageIndex) {
          // nothing to do
          break;
        }
        // The block covers the current page. The layout follows the same Page object to its new
        // index if it survived, and otherwise falls back to the block's start, clamped to the list
        // end; an emptied list ends with no page.
        if (changeEnd >= currentPageIndex) {
          if (null != renderedPage) {
            // try to find the currently rendered page
            int pageIndex = pageList.indexOf(renderedPage.getPage());
            if (pageIndex >= 0) {
              setCurrentPageIndex(pageIndex);
              break;
            }
          }
          setCurrentPageIndex(Math.min(changeStart, pageList.size() - 1));
          break;
        }
        // The block lies wholly before the current page, so the index shifts down by the block
        // length: with current 7, deleting 2..4 gives 4.
        currentPageIndex -= changeEnd - changeStart + 1;
        view.currentPageIndexMayHaveChanged();
        break;
      case ListEvent.UPDATE:
        if (changeStart <= currentPageIndex && currentPageIndex <= changeEnd) {
          invalidate();
          view.repaint();
        }
        break;
      case ListEvent.INSERT:
        if (currentPageIndex < 0) {
          setCurrentPageIndex(changeStart);
          break;
        }
        // An insert at or before the current page shifts it up: with current 3, inserting 1..2
        // gives 5. An insert after it changes nothing.
        if (currentPageIndex >= changeStart) {
          currentPageIndex += changeEnd - changeStart + 1;
          view.currentPageIndexMayHaveChanged();
          break;
        }
      }
    }

  }

  public void setPageList(EventList<Page> pageList) {
    // Cleared before the new list is installed, so no page from the old list survives.
    this.renderedPage = null;
    this.currentPageIndex = -1;
    super.setPageList(pageList);
  }

  public RenderedPage getCurrentRenderedPage(Rectangle visible) {
    validate();
    return renderedPage;
  }

  public RenderedPage getRenderedPage(Page page) {
    validate();
    return null != renderedPage && renderedPage.getPage() == page ? renderedPage : null;
  }

  /**
   * The location is ignored because only one page is ever shown.
   */
  public RenderedPage findPageNextTo(Point location) {
    return renderedPage;
  }

}
