/*
 * Drives the annotation tool through a BasicViewer as a user would, then checks the created
 * annotations against the model and against a write-and-read round trip through the jadice
 * annotation XML format. The create test runs on the event thread through TestPages.onEDT. It
 * sizes, lays out, shows and paints the viewer before registering the tool, so the view has
 * laid-out pages for the mouse to hit. The mouse helper synthesizes left-button events, and
 * writtenAndReadBack serializes a document and returns page 0's annotations from a fresh Reader.
 * The stamp and highlight tests build annotations directly from the default profile and use no
 * viewer.
 */
package com.belsatro.jadice.swing.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.Annotations;
import com.belsatro.jadice.annotation.RectangleAnnotation;
import com.belsatro.jadice.annotation.StampAnnotation;
import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.document.render.PageImageRenderer;
import com.belsatro.jadice.document.write.DefaultWriterControls;
import com.belsatro.jadice.format.annotation.JadiceAnnotationFormat;
import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.TestPages;
import com.belsatro.jadice.swing.annotation.commands.AnnotationModeCommand;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.Command;
import com.belsatro.util.swing.action.CommandAction;
import com.belsatro.util.swing.action.Context;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnnotationToolTest {

  /**
   * Dispatches straight to the view with a click count of 1, using the view coordinates as screen
   * coordinates too. The button-1 down mask makes drag events look like a held left button.
   */
  private static void mouse(PageView view, int id, int x, int y) {
    view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, x, y,
        1, false, MouseEvent.BUTTON1));
  }

  /**
   * Writes the whole document into an in-memory buffer and reads it back with a new Reader set to
   * the same format. It returns a copy of the annotations on the read document's first page only,
   * so annotations on later pages are never compared.
   */
  private static List<Annotation> writtenAndReadBack(BasicDocument document) throws Exception {
    final ByteArrayOutputStream xml = new ByteArrayOutputStream();
    JadiceAnnotationFormat.INSTANCE.createWriter().write(document, xml, new DefaultWriterControls());
    final Reader reader = new Reader();
    reader.setFormat(JadiceAnnotationFormat.INSTANCE);
    reader.read(new ByteArrayInputStream(xml.toByteArray()));
    reader.complete();
    return new ArrayList<Annotation>(Annotations.get(reader.getDocument().getPages().get(0)));
  }

  @Test
  public void draggingInCreateModeMakesARectangleThatTheXmlFormatKeeps() throws Exception {
    final BasicDocument document = TestPages.document();
    final Rectangle2D dragged = new Rectangle2D.Double();
    final List<Annotation> annotations = TestPages.onEDT(() -> {
      final BasicViewer viewer = new BasicViewer();
      viewer.setSize(400, 300);
      final PageView view = viewer.getPageView();
      view.setDocument(document);
      TestPages.layout(viewer);
      // as a window would: listeners are installed when shown, pages laid out when painted
      viewer.addNotify();
      final Graphics2D g = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics();
      viewer.paint(g);
      g.dispose();

      final AnnotationTool tool = view.getToolManager().register(AnnotationTool.class, true);
      // the hover toolbar asks where the mouse is, which needs a screen
      tool.setEnableContextToolbar(false);
      // as the annotation profile's toolbar button does
      final AnnotationModeCommand command = new AnnotationModeCommand();
      command.setFactoryNameName("Rectangle");
      // The command reaches its target through the context, so the view is added to a context
      // installed on the viewer before the action fires with a null event, as a toolbar click
      // would.
      Context.install(viewer, Context.Children.ALL, Context.Ancestors.ALL).add(view);
      new CommandAction(Context.get(view), Arrays.<Command>asList(command), "Rectangle", "Rectangle", null, null,
          null, null, "Rectangle", null, KeyEvent.VK_UNDEFINED, null).actionPerformed(null);
      // Before any mouse input, the tool must already be in create mode with the profile's
      // Rectangle factory.
      assertSame(AnnotationProfile.getDefaultProfile().getFactory("Rectangle"), tool.getCreateMode());

      // drag 50 pixels right and down from the view's centre, on the page 10000 units wide
      final int x = view.getWidth() / 2, y = view.getHeight() / 2;
      mouse(view, MouseEvent.MOUSE_PRESSED, x, y);
      // The expected rectangle is computed in page units from the page's render bounds, read after
      // the press. For example, a page 200 pixels wide gives a unit of 50, so a press 30 pixels
      // right of the page edge expects x = 1500 and the 50 pixel drag expects a width of 2500.
      final Rectangle page = tool.getCurrentPageRenderBounds();
      final double unit = 10000.0 / page.width;
      dragged.setRect((x - page.x) * unit, (y - page.y) * unit, 50 * unit, 50 * unit);
      mouse(view, MouseEvent.MOUSE_DRAGGED, x + 25, y + 25);
      mouse(view, MouseEvent.MOUSE_DRAGGED, x + 50, y + 50);
      // The release repeats the last drag point, so the final rectangle is the one the drag
      // reached.
      mouse(view, MouseEvent.MOUSE_RELEASED, x + 50, y + 50);
      // After release the tool switches from create mode to EDIT and selects exactly the page's
      // annotations, here the single new one.
      assertEquals(AnnotationTool.Mode.EDIT, tool.getMode());
      assertEquals(tool.getSelection(), new ArrayList<Annotation>(Annotations.get(view.getCurrentPage())));
      // A snapshot copy is returned, so the checks after onEDT work on a fixed list.
      return new ArrayList<Annotation>(Annotations.get(view.getCurrentPage()));
    });
    assertEquals(1, annotations.size());
    final RectangleAnnotation created = (RectangleAnnotation) annotations.get(0);
    assertSame(AnnotationProfile.getDefaultProfile().getType("Rectangle"), created.getType());
    final Rectangle2D bounds = created.getRectangle();
    // within 1 % of the page
    assertEquals(dragged.getX(), bounds.getX(), 100);
    assertEquals(dragged.getY(), bounds.getY(), 100);
    assertEquals(dragged.getWidth(), bounds.getWidth(), 100);
    assertEquals(dragged.getHeight(), bounds.getHeight(), 100);

    // Unlike the drag check, the round trip must keep the rectangle exactly, along with the type,
    // both colours and the line width.
    final List<Annotation> read = writtenAndReadBack(document);
    assertEquals(1, read.size());
    final RectangleAnnotation back = (RectangleAnnotation) read.get(0);
    assertEquals(created.getType(), back.getType());
    assertEquals(bounds, back.getRectangle());
    assertEquals(created.getStrokeColor(), back.getStrokeColor());
    assertEquals(created.getFillColor(), back.getFillColor());
    assertEquals(created.getLineWidth(), back.getLineWidth(), 0f);
  }

  @Test
  public void aRotatedStampReadsBackWhereItWasWritten() throws Exception {
    // Each rotation gets a fresh document, so page 0 holds only this stamp when get(0) reads it
    // back.
    for (int rotation : new int[]{15, 90}) {
      final BasicDocument document = TestPages.document();
      final StampAnnotation stamp = (StampAnnotation) AnnotationProfile.getDefaultProfile().getType("Stamp")
          .createNewInstance();
      stamp.setText("COPY");
      stamp.setLocation(2000, 3000);
      stamp.setRotation(rotation);
      Annotations.getAnnotationPageSegment(document.getPages().get(0), true).addAnnotation(stamp);

      final StampAnnotation back = (StampAnnotation) writtenAndReadBack(document).get(0);
      assertEquals(rotation, back.getRotation());
      // Both the rectangle and the bounds are compared with exact equality, so the format must
      // reproduce each of them, not only the rotation.
      assertEquals(stamp.getRectangle(), back.getRectangle());
      assertEquals(stamp.getBounds(), back.getBounds());
    }
  }

  @Test
  public void aHighlightLetsTheTextUnderItShowThrough() throws Exception {
    // a black page, as the strokes of a text are
    final Page page = TestPages.page(0, 0, 0);
    // The colour at (50, 50) is first rendered with no annotations and kept as the expected value.
    // A highlight spanning 10000 by 10000 units from the origin must leave it unchanged. Hex
    // strings are compared so that a failure shows readable ARGB values.
    final int black = new PageImageRenderer(page).renderImage().getRGB(50, 50);
    final RectangleAnnotation highlight = (RectangleAnnotation) AnnotationProfile.getDefaultProfile()
        .getType("Highlight").createNewInstance();
    highlight.setRectangle(new Rectangle(0, 0, 10000, 10000));
    Annotations.getAnnotationPageSegment(page, true).addAnnotation(highlight);
    assertEquals(Integer.toHexString(black),
        Integer.toHexString(new PageImageRenderer(page).renderImage().getRGB(50, 50)));
  }
}
