package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link PageLayout} implementation arranging the pages in a grid.
 */
class GridLayout extends AbstractContinuousLayout {

  /** cached number of columns */
  private int columns = 1;

  /** cached number of rows */
  private int rows = 1;

  /** cached y-coordinates of the rows */
  private int[] rowYs = new int[1];

  /** cached cell width */
  private int cellWidth = 1;

  /**
   * Whether the document is meant to begin at a left hand page. Not in use at
   * the moment.
   */
  boolean documentStartsWithLeftPage = false;

  /**
   * Constructor
   * 
   * @param view the PageView for which this layout works
   */
  public GridLayout(PageView view) {
    super(view);
  }

  /**
   * Layout logic. Measure the size of all pages, arrange them in rows and fill
   * the rowYs[]-array with the y-coordinate of each row. Already existing
   * RenderedPage instances are reused.
   */
  @Override
  protected void doLayout() {
    // Room for one entry per page; entries past the page count are trimmed after the layout.
    renderedPages.ensureCapacity(pageList.size());
    final Insets borderInsets = view.getPageBorder().getBorderInsets(view);
    final int pls = pageList.size();
    boolean changed = false;

    int vsw = view.getWidth();

    int cellHeight = 0;
    // measure all pages
    for (int i = 0; i < pls; i++) {
      final Page page = pageList.get(i);
      RenderedPage renderedPage;
      // An entry at index i is reused only if it still holds the same Page; otherwise it is
      // appended or replaced.
      if (renderedPages.size() < (i + 1)) {
        renderedPage = new RenderedPage(page);
        renderedPages.add(renderedPage);
      } else {
        renderedPage = renderedPages.get(i);
      }
      if (renderedPage.getPage() != page) {
        renderedPage = new RenderedPage(page);
        renderedPages.set(i, renderedPage);
      }
      changed |= renderedPage.updateSize(view.getPageControls(page));
      cellHeight = Math.max(cellHeight, renderedPage.getBounds().width);
    }
    
    // Every cell is as wide as the widest measured page plus the left and right border insets.
    cellWidth = cellHeight + borderInsets.left + borderInsets.right;

    // There is always at least one column, even when the view is narrower than one cell or not yet
    // sized. Example: view 1000, cell 300 gives 3 columns.
    columns = Math.max(1, vsw / cellWidth);
    // Rounds up: 10 pages in 3 columns give 4 rows, and 0 pages give 0 rows.
    rows = (pls + columns - 1) / columns;
    // The array only grows, so entries past rows can be stale; lookups must stay within the first
    // rows entries.
    if (rowYs.length < rows) {
      rowYs = new int[rows];
    }

    aggregateBounds.y = 0;
    int yOffset = 0;
    aggregateBounds.width = cellWidth * columns;
    // Centres the grid in the view, but never starts left of 0 when the grid is wider than the
    // view.
    aggregateBounds.x = Math.max((vsw - aggregateBounds.width) / 2, 0);

    // arrange cells within rows:
    int pixelWidth = aggregateBounds.x;
    int row = 0;
    // The row counter advances once per pass; i advances in the inner loop, so the last row may be
    // partly filled.
    for (int i = 0; i < pls; ++row) {
      int cellXOffset = pixelWidth;
      int remainingRowHeight = 0;
      int rowStart = i;
      for (int j = 0; j < columns; ++j) {
        if (i < pls) {
          final RenderedPage rpage = renderedPages.get(i);
          final Rectangle bounds = rpage.getBounds();
          final int xOffset = cellXOffset + Math.max((cellWidth - bounds.width) / 2, 0);
          // A row is as tall as its tallest page.
          remainingRowHeight = Math.max(remainingRowHeight, bounds.height);
          if (bounds.x != xOffset) {
            bounds.x = xOffset;
            changed = true;
          }
          i++;
          cellXOffset += cellWidth;
        }
      }
      // Second pass: vertical centring needs the row height, which is only known after the whole
      // row is measured.
      for (int j = rowStart; j < i; ++j) {
        final RenderedPage rpage = renderedPages.get(j);
        final Rectangle bounds = rpage.getBounds();
        final int newY = yOffset + Math.max((remainingRowHeight - bounds.height) / 2, 0);
        if(bounds.y != newY) {
          bounds.y = newY;
          changed = true;
        }
      }
      rowYs[row] = yOffset;
      // Rows are separated by the bottom inset of one cell plus the top inset of the next.
      yOffset += borderInsets.bottom + remainingRowHeight + borderInsets.top;
    }

    // Drops the bottom inset added after the last row.
    aggregateBounds.height = yOffset - aggregateBounds.y - borderInsets.bottom;

    // Removes entries left over from a longer page list.
    while (renderedPages.size() > pageList.size()) {
      renderedPages.remove(renderedPages.size() - 1);
      changed = true;
    }

    // Only a real size or position change, or dropped pages, revalidates the view and clears the
    // cached current page index.
    if (changed) {
      revalidateView();
      currentPageIndexCache = -1;
    }
  }

  /**
   * Find a page that is "next to" a certain device point, as expected by
   * {@link PageLayout#findPageNextTo(Point)}
   *
   * @param p2 the device point
   *
   * @return the {@link RenderedPage} in the grid cell nearest to the given point or <code>null</code> if there are no pages.
   */
  @Override
  public RenderedPage findPageNextTo(final Point p2) {
    if (renderedPages.size() == 0) {
      return null;
    }
    
    // Searches only the valid rows. A miss returns -(insertion point)-1, so -(row+2) is the row
    // above the point. Example: rowYs {0,400,800}, y=500 gives -3, so row 1.
    int row = Arrays.binarySearch(rowYs, 0, rows, p2.y);
    if (row < 0) {
      row = -(row + 2); // the row starting above the point
    }
    // Points left or right of the grid map to the first or last column.
    final int column = Math.min(columns - 1, Math.max(0, (p2.x - aggregateBounds.x) / cellWidth));
    // Clamped so points above the first row or past the last, partly filled row still return a
    // page.
    final int i = Math.max(0, Math.min(row * columns + column, renderedPages.size() - 1));
    return renderedPages.get(i);
  }

  @Override
  public Dimension getPreferredSize(Dimension pz) {
    // Without a size hint the width is 1, which yields a single column.
    final int vsw = (pz != null) ? pz.width : 1;
    int cellWidth;
    int cellHeight = 0;
    int columns;

    // Measures new RenderedPage instances, so the cached layout state is not touched.
    final List<RenderedPage> l = new ArrayList<RenderedPage>(pageList.size());
    for (final Page page : pageList) {
      final RenderedPage rpage = new RenderedPage(page);
      l.add(rpage);
      rpage.updateSize(view.getPageControls(page));
      
      cellHeight = Math.max(cellHeight, rpage.getBounds().width);
    }

    final Insets borderInsets = view.getPageBorder().getBorderInsets(view);

    cellWidth = cellHeight + borderInsets.left + borderInsets.right;

    columns = Math.max(1, vsw / cellWidth);

    int height = 0;
    final int pls = l.size();
    // arrange cells within rows:
    for (int i = 0; i < pls;) {
      int remainingRowHeight = 0;
      for (int j = 0; j < columns && i < pls; ++j, ++i) {
        final RenderedPage rpage = l.get(i);
        final Rectangle bounds = rpage.getBounds();
        remainingRowHeight = Math.max(remainingRowHeight, bounds.height);
      }
      height += borderInsets.bottom + remainingRowHeight + borderInsets.top;
    }

    // The width covers full columns; the trailing bottom inset is subtracted as in doLayout.
    return new Dimension(cellWidth * columns, height - borderInsets.bottom);
  }

}
