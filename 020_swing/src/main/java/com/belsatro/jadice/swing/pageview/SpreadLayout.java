/*
 * Shows two facing pages side by side, centered in the page view. updateCurrentPageIndex clamps
 * the index and pairs the page with its neighbour by index parity. doLayout sizes both pages and
 * places them next to each other, and listChanged rebuilds the spread after the page list changes.
 * The remaining queries answer for the one or two shown pages, choosing between them by visible
 * overlap or by horizontal position.
 */
package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.text.Position;

class SpreadLayout extends AbstractPageLayout {
  /**
   * Decides the pairing. When false, odd indices are left pages, so page 0 stands alone on the
   * right and page 1 pairs with page 2; when true, page 0 pairs with page 1.
   */
  boolean documentStartsWithLeftPage = false;
  int currentPageIndex = -1;
  RenderedPage leftPage;
  RenderedPage rightPage;
  /**
   * Indices of the shown pages, or -1 for an empty side.
   */
  private int rightPageIndex;
  private int leftPageIndex;

  public SpreadLayout(PageView view) {
    super(view);
  }

  public void setCurrentPageIndex(int pageIndex) {
    validate();
    // Only the index is compared, so setting the same index again does not rebuild the spread.
    if (pageIndex == currentPageIndex) {
      return;
    }
    updateCurrentPageIndex(pageIndex);
  }

  /**
   * Updates the rendered pages for a new <code>pageIndex</code>. This method can be used when the
   * <code>pageList</code> has been changed by the insertion or removal of pages.
   * 
   * @param pageIndex The new current page index
   */
  private void updateCurrentPageIndex(int pageIndex) {
    if (pageList.isEmpty()) {
      leftPage = null;
      rightPage = null;
      currentPageIndex = -1;
      rightPageIndex = -1;
      leftPageIndex = -1;
    } else {
      if (pageIndex < 0) {
        pageIndex = 0;
      }
      if (pageIndex >= pageList.size()) {
        pageIndex = pageList.size() - 1;
      }

      // Because == binds tighter than ^, this reads as (index is even) XOR (document does not
      // start left). With the default false, index 3 gives left 3 and right 4, while index 4 gives
      // right 4 and left 3. Both show the same spread but keep a different current index.
      if (pageIndex % 2 == 0 ^ !documentStartsWithLeftPage) {
        // the page indicated by pageIndex is the one to be displayed on the
        // left side
        this.leftPageIndex = pageIndex;
        leftPage = new RenderedPage(pageList.get(this.leftPageIndex));
        // A last page on the left side has no right partner.
        if (pageIndex < pageList.size() - 1) {
          rightPageIndex = pageIndex + 1;
          rightPage = new RenderedPage(pageList.get(rightPageIndex));
        } else {
          rightPageIndex = -1;
          rightPage = null;
        }
      } else {
        // the page indicated by pageIndex is the one to be displayed on the
        // right side of the left page
        this.rightPageIndex = pageIndex;
        rightPage = new RenderedPage(pageList.get(rightPageIndex));
        // Index 0 on the right side has no left partner.
        if (pageIndex > 0) {
          this.leftPageIndex = pageIndex - 1;
          leftPage = new RenderedPage(pageList.get(this.leftPageIndex));
        } else {
          this.leftPageIndex = -1;
          leftPage = null;
        }
      }

      currentPageIndex = pageIndex;
    }
    invalidate();
    view.repaint();
    view.currentPageIndexMayHaveChanged();
  }

  protected void doLayout() {

    // The left page's width includes both horizontal border insets, which forms the gap before the
    // right page. The total height is that of the taller page.
    final Insets pageBorderInsets = view.getPageBorder().getBorderInsets(view);
    boolean boundsChanged = false;
    int heightTotal = 0;
    int widthTotal = 0;

    if (null != leftPage) {
      final RenderControls rc = view.getPageControls(leftPage.getPage());
      boundsChanged |= leftPage.updateSize(rc);

      final Rectangle leftPageBounds = leftPage.getBounds();
      widthTotal += leftPageBounds.width + pageBorderInsets.left + pageBorderInsets.right;
      heightTotal = Math.max(heightTotal, leftPageBounds.height);
    }
    if (null != rightPage) {
      final RenderControls rc = view.getPageControls(rightPage.getPage());
      boundsChanged |= rightPage.updateSize(rc);

      final Rectangle rightPageBounds = rightPage.getBounds();
      widthTotal += rightPage.getBounds().width;
      heightTotal = Math.max(heightTotal, rightPageBounds.height);
    }

    final int viewWidth = view.getWidth();
    final int viewHeight = view.getHeight();
    // Example: in a view 1000 wide, a left page 400 wide with insets 10 and 10 plus a right page
    // 400 wide gives a total of 820. The left page then starts at 90 and the right page at 510. A
    // spread wider than the view starts at 0.
    final int leftStart = Math.max((viewWidth - widthTotal) / 2, 0);
    final int verticalStart = Math.max((viewHeight - heightTotal) / 2, 0);
    int currentLeft = leftStart;

    if (null != leftPage) {
      final Rectangle leftPageBounds = leftPage.getBounds();
      boundsChanged |= leftPage.setLocation(currentLeft, verticalStart);
      currentLeft += leftPageBounds.width + pageBorderInsets.left + pageBorderInsets.right;
    }
    if (null != rightPage) {
      boundsChanged |= rightPage.setLocation(currentLeft, verticalStart);
    }

    if (boundsChanged) {
      revalidateView();
    }

  }

  public List<RenderedPage> getRenderedPages() {
    validate();
    if (null != leftPage && null != rightPage) {
      return Arrays.asList(leftPage, rightPage);
    }
    if (null != leftPage) {
      return Collections.singletonList(leftPage);
    }
    if (null != rightPage) {
      return Collections.singletonList(rightPage);
    }
    return Collections.emptyList();
  }

  public Rectangle getAggregateBounds() {
    validate();
    if (null != leftPage && null != rightPage) {
      // The union of both bounds; with only one page shown, that page's own bounds object is
      // returned.
      Rectangle bounds = new Rectangle(leftPage.getBounds());
      bounds.add(rightPage.getBounds());
      return bounds;
    }
    if (null != leftPage) {
      return leftPage.getBounds();
    }
    if (null != rightPage) {
      return rightPage.getBounds();
    }
    return new Rectangle();
  }

  public int getCurrentPageIndex(Rectangle visible) {
    return currentPageIndex;
  }

  public int getAdjacentNavigationIndex(Rectangle visibleRec, Position.Bias b) {
    // Steps over a whole spread when two pages are shown. With ten pages and current 3 showing
    // both sides, forward gives 5 and backward gives 1. The result is clamped into 0..size-1,
    // which gives 0 for an empty list.
    int offset = null != leftPage && null != rightPage ? 2 : 1;
    if (b == Position.Bias.Backward) {
      offset = -offset;
    }
    offset = Math.max(0, Math.min(pageList.size() - 1, currentPageIndex + offset));
    return offset;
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
        // A block that lies after both shown pages does not move them.
        if (changeStart > Math.max(leftPageIndex, rightPageIndex)) {
          // nothing to do
          break;
        }

        // The block removes a shown page. The layout follows the page on the current index's side
        // to its new position if it survived, and otherwise goes to the block's start, clamped to
        // the list end.
        if (isAffected(leftPageIndex, event) || isAffected(rightPageIndex, event)) {
          // try to find the currently rendered page
          RenderedPage displayed;
          // Parity test on the old current index, the same test updateCurrentPageIndex used to
          // place that page.
          if (currentPageIndex % 2 == 0 ^ !documentStartsWithLeftPage) {
            displayed = leftPage;
          } else {
            displayed = rightPage;
          }
          if (null != displayed) {
            int pageIndex = pageList.indexOf(displayed.getPage());
            if (pageIndex >= 0) {
              updateCurrentPageIndex(pageIndex);
              break;
            }
          }
          updateCurrentPageIndex(Math.min(changeStart, pageList.size() - 1));
          break;
        }
        // The block lies wholly before the spread, so the index shifts down by its length: with
        // current 6, deleting 0..1 gives 4. The spread is rebuilt because deleting an odd number
        // of pages changes which pages pair up.
        updateCurrentPageIndex(currentPageIndex - (changeEnd - changeStart + 1));
        break;
      case ListEvent.UPDATE:
        if (isAffected(leftPageIndex, event) || isAffected(rightPageIndex, event)) {
          // Both shown pages are checked; the rebuild picks up replaced Page objects.
          updateCurrentPageIndex(currentPageIndex);
        }
        break;
      case ListEvent.INSERT:
        // With nothing shown, the first inserted page becomes current.
        if (currentPageIndex < 0) {
          updateCurrentPageIndex(changeStart);
          break;
        }
        // An insert at or before the current page shifts the current index; one after it but within
        // the spread only rebuilds it. Example: current 4, insert 2..3 gives 6. An insert after the
        // spread changes nothing.
        if (changeStart <= Math.max(leftPageIndex, rightPageIndex)) {
          updateCurrentPageIndex(changeStart <= currentPageIndex
              ? currentPageIndex + (changeEnd - changeStart + 1)
              : currentPageIndex);
          break;
        }
      }
    }

  }

  private boolean isAffected(int pageIndex, ListEvent<Page> event) {
    // True when the index lies in the current block, both ends included.
    return event.getBlockStartIndex() <= pageIndex && event.getBlockEndIndex() >= pageIndex;
  }

  public void setPageList(EventList<Page> pageList) {
    // Cleared before the new list is installed, so no page from the old list stays shown.
    this.leftPage = null;
    this.rightPage = null;
    this.currentPageIndex = -1;
    super.setPageList(pageList);
  }

  public RenderedPage getCurrentRenderedPage(Rectangle visible) {
    validate();
    if (null != leftPage && null != rightPage) {
      // The page with the larger visible area wins, and ties go to the right page.
      Rectangle2D leftOverlap = visible.createIntersection(leftPage.getBounds());
      Rectangle2D rightOverlap = visible.createIntersection(rightPage.getBounds());
      return leftOverlap.getWidth() * leftOverlap.getHeight() > rightOverlap.getWidth() *
          rightOverlap.getHeight() ?
          leftPage :
          rightPage;
    }
    if (null != leftPage) {
      return leftPage;
    }
    if (null != rightPage) {
      return rightPage;
    }
    return null;
  }

  public RenderedPage getRenderedPage(Page page) {
    validate();
    if (null != leftPage && leftPage.getPage() == page) {
      return leftPage;
    }
    return null != rightPage && rightPage.getPage() == page ? rightPage : null;
  }

  public RenderedPage findPageNextTo(Point location) {
    if (null != leftPage && null != rightPage) {
      final Rectangle lpbounds = leftPage.getBounds();
      // Splits at the middle of the gap between the left page's right edge and the right page's
      // left edge. A left page spanning 90..490 and a right page starting at 510 give 500, and x
      // 500 still picks the left page.
      final int xmid = (rightPage.getBounds().x + lpbounds.x + lpbounds.width) / 2;
      return location.x <= xmid ? leftPage : rightPage;
    }
    if (null != leftPage) {
      return leftPage;
    }
    if (null != rightPage) {
      return rightPage;
    }
    return null;
  }

}
