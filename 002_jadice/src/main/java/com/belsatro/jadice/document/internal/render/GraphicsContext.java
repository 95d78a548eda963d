/*
 * Defines the drawing surface that model rendering targets: it mirrors the Graphics2D state and
 * drawing calls, but takes colors as the model's Color type and splits compositing into a stroking
 * and a non-stroking composite. In the shown pattern paint context, an implementation wraps a
 * BufferedImage's graphics. That caller sets rendering hints and a clip, builds up the transform
 * with translate and transform, renders tiles through a GraphicsContextRenderer, and calls dispose
 * last, before handing back the image's raster. Transform, clip, color and hint state persist
 * between calls, so each draw uses whatever the earlier calls left set.
 */
package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.internal.model.Color;

import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics context to render the model into.
 */
@SuppressWarnings("javadoc")
public interface GraphicsContext {

  /**
   * The pattern paint context calls this only after all tiles and debug frames are drawn, so no
   * drawing may follow it on the same context.
   */
  public void dispose();

  public AffineTransform getTransform();

  /**
   * Replaces the whole transform; the pattern context passes a fresh identity transform here so
   * its debug frame is drawn in raster pixel coordinates rather than tile space.
   */
  public void setTransform(AffineTransform Tx);

  /**
   * Concatenates onto the current transform, so call order matters: the pattern context applies
   * translate(-x, -y), then user2device, then the pattern transform, making later drawing happen
   * in pattern cell space.
   */
  public void transform(AffineTransform Tx);

  public void rotate(double theta);

  public void rotate(double theta, double x, double y);

  public void scale(double sx, double sy);

  public void shear(double shx, double shy);

  /**
   * The pattern context moves the tile origin with this overload, stepping right by stepX per
   * tile. At a row end it moves back by the distance travelled and down by stepY, e.g.
   * translate(-(currentX - xIntersecting), stepY).
   */
  public void translate(double tx, double ty);

  public void translate(int x, int y);

  public void addRenderingHints(Map<?, ?> hints);

  public void clip(Shape s);

  public void draw(Shape s);

  public void draw3DRect(int x, int y, int width, int height, boolean raised);

  public void drawGlyphVector(GlyphVector g, float x, float y);

  public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y);

  public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs);

  public void drawRenderableImage(RenderableImage img, AffineTransform xform);

  public void drawRenderedImage(RenderedImage img, AffineTransform xform);

  public void drawString(AttributedCharacterIterator iterator, float x, float y);

  public void drawString(AttributedCharacterIterator iterator, int x, int y);

  public void drawString(String str, float x, float y);

  public void drawString(String str, int x, int y);

  public void fill(Shape s);

  public void fill3DRect(int x, int y, int width, int height, boolean raised);

  public Color getBackground();

  /**
   * Composites are held separately for stroking and non-stroking operations; the interface has no
   * single setComposite, so callers must set both where both kinds of drawing should be affected.
   */
  public Composite getStrokingComposite();

  public Composite getNonStrokingComposite();

  public GraphicsConfiguration getDeviceConfiguration();

  public FontRenderContext getFontRenderContext();

  public Paint getPaint();

  public Object getRenderingHint(RenderingHints.Key hintKey);

  public RenderingHints getRenderingHints();

  public Stroke getStroke();

  public boolean hit(Rectangle rect, Shape s, boolean onStroke);

  public void setBackground(Color color);

  public void setStrokingComposite(Composite comp);

  public void setNonStrokingComposite(Composite comp);

  public void setPaint(Paint paint);

  public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue);

  /**
   * The pattern context calls this once, before any transform or drawing, so every tile is
   * rendered with the same hints.
   */
  public void setRenderingHints(Map<?, ?> hints);

  public void setStroke(Stroke s);



  public void clearRect(int x, int y, int width, int height);

  public void clipRect(int x, int y, int width, int height);

  public void copyArea(int x, int y, int width, int height, int dx, int dy);

  public GraphicsContext create();

  public GraphicsContext create(int x, int y, int width, int height);

  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

  public void drawBytes(byte data[], int offset, int length, int x, int y);

  public void drawChars(char data[], int offset, int length, int x, int y);

  public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer);

  public boolean drawImage(Image img, int x, int y, ImageObserver observer);

  public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer);

  public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer);

  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer);

  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer);

  public void drawLine(int x1, int y1, int x2, int y2);

  public void drawOval(int x, int y, int width, int height);

  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints);

  public void drawPolygon(Polygon p);

  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints);

  public void drawRect(int x, int y, int width, int height);

  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

  public void fillOval(int x, int y, int width, int height);

  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints);

  public void fillPolygon(Polygon p);

  public void fillRect(int x, int y, int width, int height);

  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

  public Shape getClip();

  public Rectangle getClipBounds();

  public Rectangle getClipBounds(Rectangle r);

  public Color getColor();

  public Font getFont();

  public FontMetrics getFontMetrics();

  public FontMetrics getFontMetrics(Font f);

  public boolean hitClip(int x, int y, int width, int height);

  /**
   * The pattern context clips to (0, 0, w, h) before translating, so the clip stays in raster
   * pixel coordinates.
   */
  public void setClip(int x, int y, int width, int height);

  public void setClip(Shape clip);

  /**
   * Takes the model's Color rather than the AWT color; the pattern context uses it for its dark
   * gray cell frames and green tile frame.
   */
  public void setColor(Color c);

  public void setFont(Font font);

  public void setPaintMode();

  public void setXORMode(Color c1);

}
