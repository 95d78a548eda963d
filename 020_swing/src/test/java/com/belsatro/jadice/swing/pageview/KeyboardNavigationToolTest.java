/*
 * Checks that PAGE_UP on a view sitting at the top of page 1 turns to page 0 and scrolls to that
 * page's bottom. The key event is wrapped in an EditEvent and handed to the tool manager, so the
 * registered KeyboardNavigationTool handles it without focus or a display.
 */
package com.belsatro.jadice.swing.pageview;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.TestPages;
import com.belsatro.jadice.swing.tool.EditEvent;

import java.awt.event.KeyEvent;

import javax.swing.BoundedRangeModel;

import org.junit.Test;

public class KeyboardNavigationToolTest {

  @Test
  public void pageUpAtTheTopTurnsToTheBottomOfThePreviousPage() throws Exception {
    TestPages.onEDT(() -> {
      // a view lower than the 100 pixel pages, so each page scrolls
      final BasicViewer viewer = new BasicViewer();
      viewer.setSize(300, 60);
      final PageView pageView = viewer.getPageView();
      pageView.setDocument(TestPages.document());
      pageView.getToolManager().register(KeyboardNavigationTool.class, true);
      pageView.setCurrentPageIndex(1);
      assertEquals(1, pageView.getCurrentPageIndex());
      TestPages.layout(viewer);
      // The scroll model must start at its minimum, the page top, and run to 100, one page height.
      final BoundedRangeModel model = viewer.getScrollPane().getVerticalScrollBar().getModel();
      assertEquals(model.getMinimum(), model.getValue());
      assertEquals(100, model.getMaximum());

      pageView.getToolManager().handleEditEvent(PageView.class, EditEvent.create(pageView,
          new KeyEvent(pageView, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED), null, -1, null, null));
      assertEquals(0, pageView.getCurrentPageIndex());
      // Value plus extent equal to the maximum means the view is scrolled fully down on the new
      // page.
      assertEquals(model.getMaximum(), model.getValue() + model.getExtent());
      return null;
    });
  }
}
