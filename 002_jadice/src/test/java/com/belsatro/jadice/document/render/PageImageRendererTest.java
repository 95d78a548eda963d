/*
 * Checks that a page's contents land on the right pixels, both through PageImageRenderer and
 * through GraphicsContextRenderer with a timeout strategy. TestSegment paints a red square and
 * text through its GraphicalState, then appends a 2 x 2 image to the rendering the superclass
 * built. assertShapeAndImage samples fixed pixels, and channel reads one colour component from
 * each. The other cases cover the watermark on an empty page, black as the default fill, and glyph
 * placement; renderedPixel builds each of their pages from a single model element.
 */
package com.belsatro.jadice.document.render;

import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.creator.AbstractContentsPageSegment;
import com.belsatro.jadice.document.creator.GraphicalState;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.font.AWTFont;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector2;
import com.belsatro.jadice.document.internal.model.renderable.RenderedImageRable;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.Timeout;
import com.belsatro.jadice.document.internal.render.strategies.TimeoutRenderStrategy;
import com.belsatro.jadice.document.util.FloatDimension;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A 100 x 100 pixel page (10000 units at 72 dpi): a red square at 10..40, text at the bottom and a
 * 2 x 2 image (blue top left, green elsewhere) at 60..90 / 10..40. The page carries the watermark,
 * as no licence is valid, so colors are checked by their dominant channel.
 */
public class PageImageRendererTest {

  static class TestSegment extends AbstractContentsPageSegment {
    TestSegment() throws JadiceException {
      // At 100 units per pixel, every unit coordinate below divided by 100 gives the pixel that
      // the assertions sample.
      super(new FloatDimension(10000, 10000));
    }

    @Override
    protected void doCreateContents(GraphicalState graphics) {
      // Fills units 1000..4000 on both axes, that is pixels 10..40, so the red check at (25, 25)
      // lies well inside it.
      graphics.createSubGraphicalStateFactory().setNonStrokingColorRGB(255, 0, 0).create()
          .fillShape(new Rectangle(1000, 1000, 3000, 3000));
      // A font size of 2400 units is 24 pixels, and the baseline at y 9000 is pixel 90, so the
      // glyphs fall in the rows 70..89 that the text scan counts.
      graphics.createSubGraphicalStateFactory().setNonStrokingColorRGB(0, 0, 0).setFontSize(2400).create()
          .fillText(1000, 9000, "MMMMM");
    }

    @Override
    protected CacheableRendering doCreateCacheableRendering() throws JadiceException {
      // Starts from the rendering the superclass built from doCreateContents and adds the image
      // container to its root, which must be a Container for the cast to hold.
      final CacheableRendering rendering = super.doCreateCacheableRendering();

      // Only the pixel at (0, 0) is blue; the other three are green, so the blue region covers one
      // quarter of the image area.
      final BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
      bi.setRGB(0, 0, 0x0000ff);
      bi.setRGB(1, 0, 0x00ff00);
      bi.setRGB(0, 1, 0x00ff00);
      bi.setRGB(1, 1, 0x00ff00);
      final Container c = new Container();
      // Composed, the transform maps a unit point (x, y) to (6000 + 3000x, 1000 + 3000(1 - y)):
      // (0, 0) goes to (6000, 4000) and (1, 1) to (9000, 1000), so pixels 60..90 by 10..40 with y
      // flipped.
      final AffineTransform tx = AffineTransform.getTranslateInstance(6000, 1000);
      tx.scale(3000, 3000);
      tx.scale(1, -1);
      tx.translate(0, -1);
      c.setTransformation(tx);
      c.add(new Image(new RenderedImageRable(bi)));
      ((Container) rendering.getRendering()).add(c);
      return rendering;
    }
  }

  /**
   * Shift 16 gives red, 8 green and 0 blue; shift binds tighter than the mask, so 0xff20a0c0 with
   * shift 8 yields 0xa0.
   */
  private static int channel(int rgb, int shift) {
    return rgb >> shift & 0xff;
  }

  private static void assertShapeAndImage(BufferedImage result) {
    // Each message is the pixel in hex, so a failure shows the actual colour; the thresholds of
    // 150 and 100 leave room for the watermark blended over the page.
    final int red = result.getRGB(25, 25);
    assertTrue(Integer.toHexString(red), channel(red, 16) > 150 && channel(red, 8) < 100 && channel(red, 0) < 100);

    // (62, 12) lies in the top left quarter of the image area 60..90 by 10..40 and should be blue;
    // (88, 38) lies in the bottom right and should be green.
    final int blue = result.getRGB(62, 12);
    assertTrue(Integer.toHexString(blue), channel(blue, 0) > 150 && channel(blue, 16) < 100 && channel(blue, 8) < 100);
    final int green = result.getRGB(88, 38);
    assertTrue(Integer.toHexString(green), channel(green, 8) > 150 && channel(green, 16) < 100 && channel(green, 0) < 100);
  }

  @Test
  public void rendersShapeTextAndImageWhereTheyLie() throws Exception {
    final BasicPage page = new BasicPage();
    page.add(DocumentLayer.DEFAULT, new TestSegment());

    final BufferedImage result = new PageImageRenderer(page).renderImage();
    assertShapeAndImage(result);

    // the text's glyphs darken part of its line, the space between the objects stays light
    int dark = 0;
    // Scans 80 by 20 pixels, 1600 in all, and counts those whose green component is below 100;
    // dark glyphs must give more than 100 of them.
    for (int x = 10; x < 90; x++) {
      for (int y = 70; y < 90; y++) {
        dark += channel(result.getRGB(x, y), 8) < 100 ? 1 : 0;
      }
    }
    assertTrue("dark text pixels: " + dark, dark > 100);
    // (50, 5) lies above and between the square and the image, where nothing is drawn, so it must
    // stay light.
    assertTrue(channel(result.getRGB(50, 5), 8) > 150);
  }

  @Test
  public void rendersThroughTheViewersTimeoutStrategy() throws Exception {
    final BasicPage page = new BasicPage();
    page.add(DocumentLayer.DEFAULT, new TestSegment());
    // Renders into an image of its own at 100 x 100, so assertShapeAndImage can sample the same
    // pixel positions it uses on renderImage's result.
    final BufferedImage result = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = result.createGraphics();

    // The strategy runs on the default task service's executor with a 10 second timeout; render
    // then draws the page through the Graphics2D bridge.
    new GraphicsContextRenderer(new TimeoutRenderStrategy(ThreadPoolTaskService.getDefault().getExecutor(),
        new Timeout(10, TimeUnit.SECONDS))).render(page, new Graphics2DBridge(g), new DefaultRenderControls());
    // The context is disposed only after render has returned, and the pixels are read afterwards.
    g.dispose();

    assertShapeAndImage(result);
  }

  @Test
  public void drawsTheWatermarkOverThePageWithoutValidLicence() throws Exception {
    final BasicPage page = new BasicPage();
    // With empty contents, every non-white pixel must come from the watermark.
    page.add(DocumentLayer.DEFAULT, new AbstractContentsPageSegment(new FloatDimension(10000, 10000)) {
      @Override
      protected void doCreateContents(GraphicalState graphics) {
        // an empty, white page
      }
    });

    final BufferedImage result = new PageImageRenderer(page).renderImage();

    int gray = 0;
    for (int x = 0; x < 100; x++) {
      // Walks the anti-diagonal from (0, 99) to (99, 0), 100 pixels, and counts those whose red is
      // below 240 and equals blue, i.e. grey tones; more than 10 are required.
      final int rgb = result.getRGB(x, 99 - x);
      gray += channel(rgb, 16) < 240 && channel(rgb, 16) == channel(rgb, 0) ? 1 : 0;
    }
    assertTrue("gray pixels on the diagonal: " + gray, gray > 10);
    // getRGB includes alpha, so the corners must be exactly opaque white.
    assertTrue(result.getRGB(0, 0) == 0xffffffff && result.getRGB(99, 99) == 0xffffffff);
  }

  /**
   * Renders a page of 10000 x 10000 units whose contents are the one element, and gives the pixel
   * at (25, 25).
   */
  private static int renderedPixel(final ModelElement element) throws Exception {
    final BasicPage page = new BasicPage();
    page.add(DocumentLayer.DEFAULT, new AbstractContentsPageSegment(new FloatDimension(10000, 10000)) {
      @Override
      protected void doCreateContents(GraphicalState graphics) {
      }

      // Returns a Container holding only the given element, without calling the superclass, so
      // nothing from doCreateContents is drawn.
      @Override
      protected CacheableRendering doCreateCacheableRendering() {
        final Container c = new Container();
        c.add(element);
        return new CacheableRendering(c, 100);
      }
    });
    return new PageImageRenderer(page).renderImage().getRGB(25, 25);
  }

  @Test
  public void fillsBlackWhereNoFillColourIsSet() throws Exception {
    // The rectangle covers pixels 10..40; the element gets no colour, so a green component below
    // 100 at (25, 25) shows a dark fill.
    final int rgb = renderedPixel(new AWTShape(new Rectangle(1000, 1000, 3000, 3000)));
    assertTrue(Integer.toHexString(rgb), channel(rgb, 8) < 100);
  }

  @Test
  public void movesGlyphsByTheirTransformAfterTheFontTransform() throws Exception {
    // the font flips the square to -1000..0 in y, the glyph transform then moves it to 20..30
    final JadiceGlyphVector2 gv = new JadiceGlyphVector2(new AWTFont(new Font(Font.DIALOG, Font.PLAIN, 10)) {
      // Every glyph code gets the same 1000 unit square outline, so the filled area depends only
      // on the font and glyph transforms.
      @Override
      public Shape getOutline(int glyphcode) {
        return new Rectangle(0, 0, 1000, 1000);
      }
    }, new int[]{'x'}, new char[]{'x'});
    // Translates glyph 0 by (2000, 3000) units.
    gv.setGlyphTransform(0, AffineTransform.getTranslateInstance(2000, 3000));
    // Sets filling, so the outline is painted as a solid area that the pixel check can see.
    gv.setRenderingMode(JadiceGlyphVector2.RenderingMode.FILL_TEXT);

    final int rgb = renderedPixel(gv);
    // (25, 25) lies inside pixels 20..30, where the square ends up only if the glyph transform
    // applies after the font transform.
    assertTrue(Integer.toHexString(rgb), channel(rgb, 8) < 100);
  }
}
