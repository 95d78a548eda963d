/*
 * Checks what a BasicViewer's page view shows and reports, building every Swing object on the
 * event dispatch thread through TestPages. The first test installs an action context, runs named
 * commands through the action factory, and judges each result by painting the viewer into an image
 * and counting pixels of one channel's color. The other two tests change a document's page list,
 * then read the page view's page count events or its current index.
 */
package com.belsatro.jadice.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.swing.pageview.ApplyDynamicZoomRule;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.DefaultActionFactory;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BasicViewerTest {
  private BasicViewer viewer;
  private Context context;

  /**
   * Paints the viewer until at least min pixels show the given channel's color (16 red, 8 green, 0
   * blue), as pages are rendered in the background (at most 10 s), and returns the picture.
   */
  private BufferedImage shown(final int shift, final int min) throws Exception {
    // Same size as the viewer set in the first test, so one paint covers the whole view.
    final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    // The first pass paints at once and each later pass waits 100 ms. The loop stops once min
    // pixels match, or after 100 passes, and then returns the last image anyway, leaving the check
    // to the caller's asserts.
    for (int i = 0; i < 100 && TestPages.count(image, shift) < min; i++) {
      Thread.sleep(i == 0 ? 0 : 100);
      TestPages.onEDT(() -> {
        final Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 400, 300);
        viewer.paint(g);
        g.dispose();
        return null;
      });
    }
    return image;
  }

  private void perform(final String action) throws Exception {
    TestPages.onEDT(() -> {
      // Actions come from the properties resource and find the page view through the context
      // installed in the test. Laying out afterwards gives the new zoom or page its bounds before
      // the next paint.
      DefaultActionFactory.getInstance("/com/belsatro/jadice/swing/resources/actions.properties")
          .getAction(context, action).actionPerformed(new ActionEvent(viewer, ActionEvent.ACTION_PERFORMED, action));
      TestPages.layout(viewer);
      return null;
    });
  }

  @Test
  public void pageTurnAndZoomCommandsChangeWhatTheViewShows() throws Exception {
    TestPages.onEDT(() -> {
      viewer = new BasicViewer();
      viewer.setSize(400, 300);
      viewer.getPageView().setDocument(TestPages.document());
      // as the application's viewer does, for the fitting zoom modes
      viewer.getPageView().getPresentationRuleManager().getRules().add(new ApplyDynamicZoomRule());
      TestPages.layout(viewer);
      context = Context.install(viewer, Context.Children.ALL, Context.Ancestors.ALL);
      return context.add(viewer.getPageView());
    });
    final PageView pageView = viewer.getPageView();
    // the 100 x 100 pixel page, less the watermark's lines
    final int red = TestPages.count(shown(16, 9000), 16);
    assertTrue(red >= 9000);

    perform("PageSnapIn_Last");
    assertEquals(2, pageView.getCurrentPageIndex());
    // Index 2 is the blue page, the same size as the red one, so it must show exactly as many blue
    // pixels and no red ones.
    final BufferedImage image = shown(0, red);
    assertEquals(red, TestPages.count(image, 0));
    assertEquals(0, TestPages.count(image, 16));

    perform("PageSnapIn_Previous");
    assertEquals(1, pageView.getCurrentPageIndex());
    assertEquals(red, TestPages.count(shown(8, red), 8));

    // the page now fills the view's width, and more than its height
    perform("ZoomFitWidth");
    // Ten times the page's pixel count is 90000 of the image's 120000 pixels.
    assertTrue(TestPages.count(shown(8, red * 10), 8) >= red * 10);
  }

  @Test
  public void addingAPageReportsTheOldAndTheNewPageCount() throws Exception {
    final List<Object> counts = new ArrayList<>();
    final BasicDocument document = TestPages.document();
    TestPages.onEDT(() -> {
      final PageView pageView = new BasicViewer().getPageView();
      pageView.setDocument(document);
      pageView.addPropertyChangeListener(PageView.PAGE_COUNT_PROPERTY, e -> {
        counts.add(e.getOldValue());
        counts.add(e.getNewValue());
      });
      return document.getPages().add(TestPages.page(0, 0, 0));
    });
    // An empty pass through the event queue lets anything the page addition queued run before the
    // counts are read.
    TestPages.onEDT(() -> null);
    assertEquals(Arrays.asList(3, 4), counts);
  }

  @Test
  public void pagesInsertedAtTheRightPageOfASpreadKeepTheLeftPageCurrent() throws Exception {
    final BasicDocument document = TestPages.document();
    final PageView pageView = TestPages.onEDT(() -> {
      final PageView view = new BasicViewer().getPageView();
      view.setDocument(document);
      view.setPageLayoutStyle(PageView.Layout.SPREAD);
      // the spread shows page 1 on the left and page 2 on the right
      view.setCurrentPageIndex(1);
      return view;
    });
    // Index 2 lies between the spread's left page 1 and its right page 2.
    TestPages.onEDT(() -> document.getPages().addAll(2, Arrays.asList(TestPages.page(0, 0, 0), TestPages.page(0, 0, 0))));
    TestPages.onEDT(() -> null);
    assertEquals(1, pageView.getCurrentPageIndex());
  }
}
