/*
 * Tests the thumbnail view of a PageSorter bound to a page view: how its page list follows
 * document changes, click navigation, typed page numbers, copying and importing a dropped
 * document. A class-level setup registers a UI without a drop target, so the view can be built
 * with no display. setUp then makes a fresh document, page view and thumbnail view and paints once
 * at 360 by 400 so that cell bounds exist. Every view test calls setUp inside TestPages.onEDT. The
 * drop test builds no view and checks only which ReaderControls the unmarshaller sees.
 */
package com.belsatro.jadice.swing.thumbnailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.flavor.JVMLocalDataFlavor;
import com.belsatro.jadice.document.internal.marshalling.AbstractDocumentUnmarshaller;
import com.belsatro.jadice.document.internal.marshalling.DocumentUnmarshaller;
import com.belsatro.jadice.document.read.DefaultReaderControls;
import com.belsatro.jadice.document.read.ReaderControls;
import com.belsatro.jadice.swing.TestPages;
import com.belsatro.jadice.swing.dnd.ImportParameters;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.thumbnailview.dnd.DocumentUnmarshallerPageImportHandler;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

import org.junit.BeforeClass;
import org.junit.Test;

public class ThumbnailViewTest {

  /**
   * The view's UI without its drop target, which java.awt.dnd does not make without a display.
   */
  public static class HeadlessThumbnailViewUI extends BasicThumbnailViewUI {
    /**
     * UIManager looks up this static factory by reflection, so it must keep this exact signature.
     */
    public static ComponentUI createUI(JComponent c) {
      return new HeadlessThumbnailViewUI();
    }

    @Override
    protected void installListeners() {
      // A TransferHandler with a null property offers no source actions. It is set before the
      // inherited listeners are installed.
      view.setTransferHandler(new TransferHandler(null));
      super.installListeners();
    }
  }

  @BeforeClass
  public static void useHeadlessUI() throws Exception {
    // the view's class contributes its defaults first
    Class.forName(ThumbnailView.class.getName());
    // Put after the class load, so this entry replaces the class's default for every thumbnail
    // view created later in this JVM.
    UIManager.put(ThumbnailView.UI_CLASS_ID, HeadlessThumbnailViewUI.class.getName());
  }

  private PageView pageView;
  private BasicDocument document;
  private ThumbnailView view;

  private void setUp() throws Exception {
    document = TestPages.document();
    pageView = Jadice.create(PageView.class);
    pageView.setDocument(document);
    view = new PageSorter(pageView).getThumbnailView();
    view.setSize(360, 400);
    // the grid follows the width when painted
    final Graphics2D g = new BufferedImage(360, 400, BufferedImage.TYPE_INT_RGB).createGraphics();
    g.setClip(0, 0, 360, 400);
    view.paint(g);
    g.dispose();
  }

  @Test
  public void listsTheDocumentsPagesAndFollowsItsChanges() throws Exception {
    TestPages.onEDT(() -> {
      setUp();
      assertEquals(document.getPages(), view.getPageList());
      // Cells 0 and 2 share a y, so at least three thumbnails fit in one row at 360 pixels.
      // Hit-testing a point just inside the third cell must map back to page 2.
      final Rectangle first = view.getCellBounds(0, 0);
      final Rectangle third = view.getCellBounds(2, 2);
      assertNotNull(third);
      assertEquals(first.y, third.y);
      assertSame(document.getPages().get(2), document.getPages().get(view.getUI().locationToIndex(view,
          new Point(third.x + 1, third.y + 1))));

      // Pages added to or removed from the document must show up in the view without another
      // setUp.
      document.getPages().add(TestPages.page(0, 0, 0));
      assertEquals(4, view.getPageList().size());
      assertNotNull(view.getCellBounds(3, 3));

      view.setSelectedIndex(1);
      // With page 1 selected and page 0 removed, the selection must follow the page, which now
      // sits at index 0.
      document.getPages().remove(0);
      assertEquals(Arrays.asList(document.getPages().get(0)), view.getSelectedPages());

      // Clearing the page view's document empties the list, and the bounds for an index with no
      // page are null.
      pageView.setDocument(null);
      assertEquals(0, view.getPageList().size());
      assertNull(view.getCellBounds(0, 0));
      return null;
    });
  }

  @Test
  public void aClickOnAThumbnailTurnsThePageView() throws Exception {
    TestPages.onEDT(() -> {
      setUp();
      // Lowered to one click, so a single press and release on the third cell navigates.
      view.getToolManager().getTool(ThumbnailNavigationTool.class).setNavigationClickCount(1);
      final Rectangle cell = view.getCellBounds(2, 2);
      for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
        view.dispatchEvent(new MouseEvent(view, id, 0, MouseEvent.BUTTON1_DOWN_MASK, cell.x + cell.width / 2,
            cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
      }
      assertEquals(Arrays.asList(document.getPages().get(2)), view.getSelectedPages());
      assertEquals(2, pageView.getCurrentPageIndex());
      return null;
    });
  }

  /**
   * Hands a typed key to the view's listeners (without a display, key events reach no component).
   */
  private void type(long when, char c) {
    // Each listener gets its own event. The timestamp is the typing time, which the tests space
    // apart.
    for (KeyListener l : view.getKeyListeners()) {
      l.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
    }
  }

  @Test
  public void typingAPageNumberSelectsThatPage() throws Exception {
    TestPages.onEDT(() -> {
      setUp();
      view.setSelectedIndex(0);
      type(1000, '3');
      // Page numbers count from 1, so typing 3 moves the lead to index 2.
      assertEquals(2, view.getSelectionModel().getLeadSelectionIndex());
      // the search starts after the lead and wraps around to the first page
      view.setSelectedIndex(1);
      // Timed four seconds after the first key, so the '1' is taken on its own and not joined to
      // the earlier '3'.
      type(5000, '1');
      assertEquals(0, view.getSelectionModel().getLeadSelectionIndex());
      return null;
    });
  }

  @Test
  public void copiedPagesAreThoseSelectedWhenCopied() throws Exception {
    TestPages.onEDT(() -> {
      setUp();
      view.setSelectedIndex(0);
      // as the view's transfer handler makes it on copy
      final Transferable copied = new BasicThumbnailViewUI.PageTransferable(view.getSelectedPages(), view);
      // Changing the selection after the copy must not change what the transferable hands out,
      // which is the pages selected when it was made.
      view.setSelectedIndex(2);
      assertEquals(Arrays.asList(document.getPages().get(0)),
          copied.getTransferData(JVMLocalDataFlavor.create(view.getDocument())));
      return null;
    });
  }

  @Test
  public void aDroppedDocumentIsReadWithTheHandlersReaderControls() throws Exception {
    // Capacity one, so a second unmarshal call would make add throw. The poll below waits up to
    // ten seconds, which lets the reading happen on another thread.
    final BlockingQueue<ReaderControls> usedWhileReading = new ArrayBlockingQueue<ReaderControls>(1);
    // Accepts every flavor and supplies an unmarshaller that reads nothing. It only records
    // getReaderControls() at the moment unmarshal runs.
    final DocumentUnmarshallerPageImportHandler handler = new DocumentUnmarshallerPageImportHandler() {
      public boolean isDataFlavorSupported(DataFlavor flavor, ImportParameters params) {
        return true;
      }

      @Override
      protected DocumentUnmarshaller getUnmarshaller(Transferable data, DataFlavor flavor, ImportParameters params) {
        return new AbstractDocumentUnmarshaller() {
          public Document unmarshal(InputStream in) {
            return null;
          }

          public void unmarshal(Document target, InputStream in, int options, boolean withLayers, boolean withPages) {
            usedWhileReading.add(getReaderControls());
          }

          public Document unmarshalLightweight(InputStream in) {
            return null;
          }
        };
      }
    };
    final DataFlavor stream = new DataFlavor("application/octet-stream; class=java.io.InputStream");
    // Offers a single InputStream flavor and returns an empty stream, so the content plays no part
    // in the outcome.
    final Transferable dropped = new Transferable() {
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { stream };
      }

      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return stream.equals(flavor);
      }

      public Object getTransferData(DataFlavor flavor) {
        return new ByteArrayInputStream(new byte[0]);
      }
    };
    final ReaderControls controls = new DefaultReaderControls();
    handler.setReaderControls(controls);
    // importData must report success. The poll then checks that the controls set on the handler
    // are the same instance the unmarshaller saw.
    assertTrue(handler.importData(dropped, DnDConstants.ACTION_COPY, new ImportParameters(null, TestPages.document(), 0)));
    assertSame(controls, usedWhileReading.poll(10, TimeUnit.SECONDS));
  }
}
