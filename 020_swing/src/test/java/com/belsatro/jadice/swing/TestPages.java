package com.belsatro.jadice.swing;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.creator.AbstractContentsPageSegment;
import com.belsatro.jadice.document.creator.GraphicalState;
import com.belsatro.jadice.document.util.FloatDimension;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

/**
 * Documents made for the tests: pages of 100 x 100 pixels (10000 units at 72 dpi), each filled
 * with one color.
 */
public class TestPages {

  public static Page page(final int r, final int g, final int b) throws JadiceException {
    final BasicPage page = new BasicPage();
    page.add(DocumentLayer.DEFAULT, new AbstractContentsPageSegment(new FloatDimension(10000, 10000)) {
      @Override
      protected void doCreateContents(GraphicalState graphics) {
        graphics.createSubGraphicalStateFactory().setNonStrokingColorRGB(r, g, b).create()
            .fillShape(new Rectangle(0, 0, 10000, 10000));
      }
    });
    return page;
  }

  /**
   * A red, a green and a blue page.
   */
  public static BasicDocument document() throws JadiceException {
    final BasicDocument document = new BasicDocument("test");
    document.getPages().add(page(255, 0, 0));
    document.getPages().add(page(0, 255, 0));
    document.getPages().add(page(0, 0, 255));
    return document;
  }

  /**
   * Runs the body on the event dispatch thread, throwing what it throws.
   */
  public static <T> T onEDT(Callable<T> body) throws Exception {
    final FutureTask<T> task = new FutureTask<T>(body);
    SwingUtilities.invokeAndWait(task);
    try {
      return task.get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw (Exception) e.getCause();
    }
  }

  /**
   * Lays the component tree out as a window would (no window is needed).
   */
  public static void layout(Container c) {
    c.doLayout();
    for (int i = 0; i < c.getComponentCount(); i++) {
      if (c.getComponent(i) instanceof Container) {
        layout((Container) c.getComponent(i));
      }
    }
  }

  /**
   * Counts the pixels of the image whose given channel (16 red, 8 green, 0 blue) dominates.
   */
  public static int count(BufferedImage image, int shift) {
    int n = 0;
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        final int rgb = image.getRGB(x, y);
        n += (rgb >> shift & 0xff) > 200 && ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 300 ? 1 : 0;
      }
    }
    return n;
  }
}
