package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.Tool;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Position;

/**
 * A {@link Tool} that works together with a {@link PageView} to provide
 * keyboard page navigation in the PAGE and SPREAD layout styles. When the view
 * is scrolled to its top or bottom, the following keys switch pages:
 * <p>
 * <ul>
 * <li>Page Down, Arrow Right, Arrow Down: next page
 * <li>Page Up, Arrow Left, Arrow Up: previous page
 * </ul>
 */

public class KeyboardNavigationTool extends Tool {

  @Override
  protected void handleKeyPressed(final KeyEditEvent kee, final boolean consumed) {

    // Keys are only handled when the managed view is a PageView.
    if (!(getManager().getViewComponent() instanceof PageView))
      return;
    
    final PageView pc = (PageView)getManager().getViewComponent();

    final JScrollPane scroll = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, pc);

    // Without an enclosing scroll pane the top or bottom cannot be detected, so keys are ignored.
    if (scroll != null) {
      final BoundedRangeModel model = scroll.getVerticalScrollBar().getModel();
      switch (pc.getPageLayoutStyle()) {
        case PAGE:
        case SPREAD:
          switch (kee.getKeyCode()) {

          // Page Up, Left, Up = previous page
            case KeyEvent.VK_PAGE_UP:
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_UP:
              // Pages only switch when the view is scrolled to the very top; otherwise the key
              // scrolls as usual.
              if (model.getValue() <= model.getMinimum()) {
                final int index = pc.getAdjacentNavigationIndex(Position.Bias.Backward);
                // A backward index of 0 may mean the view is already on the first page, so it
                // switches only if the current page is past 0.
                if (index != 0 || pc.getCurrentPageIndex() > 0) {
                  pc.setCurrentPageIndex(index);
                  Dimension size = pc.getPreferredSize();
                  // A rectangle at the far bottom-right corner scrolls to the end of the previous
                  // page.
                  pc.scrollRectToVisible(new Rectangle(size.width, size.height, 1, 1));
                  // Consumed so the key does not also scroll the view.
                  kee.consume();
                }
              }
              break;

              // Page Down, Right, Down = next page
            case KeyEvent.VK_PAGE_DOWN:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_DOWN:
              if (model.getValue() + model.getExtent() >= model.getMaximum()) {
                final int index = pc.getAdjacentNavigationIndex(Position.Bias.Forward);
                final int count = pc.getPageCount();
                // At the last page, forward navigation does nothing and the key is not consumed.
                if (index < count - 1 || pc.getCurrentPageIndex() < count - 1) {
                  pc.setCurrentPageIndex(index);
                  // An empty rectangle at the origin scrolls to the top of the new page.
                  pc.scrollRectToVisible(new Rectangle());
                  kee.consume();
                }
              }
              break;

          }
          break;
        case CONTINUOUS_PAGE:
        case CONTINUOUS_SPREAD:
        case GRID:
          // "continuous" layouts: left to regular scrolling
          break;
      }
    }
  }
}
