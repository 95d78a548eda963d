/*
 * Adapts a Java2D Graphics2D to the GraphicsContext interface. Most calls are forwarded unchanged,
 * and the model Color is converted to and from java.awt.Color at the boundary. The two composites
 * live in this object rather than on the graphics, and each drawing call copies one of them onto
 * the graphics just before it draws. As a result, a composite set directly on the wrapped graphics
 * only lasts until the next drawing call through the bridge. Child contexts from create carry both
 * composites along, and setPaintMode and setXORMode reload both from the graphics.
 */
package com.belsatro.jadice.document.internal.render.j2d;

import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.render.GraphicsContext;

import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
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
 * The {@link GraphicsContext} over a Java2D {@link Graphics2D}. Outlines (the draw methods) are
 * composited with the stroking composite; fills, images and text with the non-stroking one. Both
 * start as the composite of the graphics.
 */
public class Graphics2DBridge implements GraphicsContext {
  /**
   * Every call forwards to this graphics, and dispose disposes it. Its own composite only holds
   * whichever of the two composites the last drawing call installed.
   */
  private final Graphics2D g;
  /**
   * Installed on the graphics before each outline call: draw, draw3DRect, drawArc, drawLine,
   * drawOval, drawPolygon, drawPolyline, drawRect and drawRoundRect.
   */
  private Composite strokingComposite;
  /**
   * Installed on the graphics before each fill, image, glyph vector, string, byte and char drawing
   * call.
   */
  private Composite nonStrokingComposite;

  /**
   * Both fields start as the same composite object, read once from the graphics. Later changes to
   * the graphics' composite are not picked up.
   */
  public Graphics2DBridge(Graphics2D g) {
    this(g, g.getComposite(), g.getComposite());
  }

  /**
   * Lets create pass the current composites on to a child. The child has its own fields, so
   * setting a composite on the child does not change the parent.
   */
  private Graphics2DBridge(Graphics2D g, Composite strokingComposite, Composite nonStrokingComposite) {
    this.g = g;
    this.strokingComposite = strokingComposite;
    this.nonStrokingComposite = nonStrokingComposite;
  }

  /**
   * A null model color stays null, so setColor, setBackground, setXORMode and the bgcolor of
   * drawImage receive null as it is.
   */
  private static java.awt.Color toAWT(Color c) {
    return null != c ? c.toAWTColor() : null;
  }

  /**
   * A null AWT color is returned as null, without calling Color.create.
   */
  private static Color toModel(java.awt.Color c) {
    return null != c ? Color.create(c) : null;
  }

  @Override
  public void dispose() {
    g.dispose();
  }

  @Override
  public AffineTransform getTransform() {
    return g.getTransform();
  }

  @Override
  public void setTransform(AffineTransform tx) {
    g.setTransform(tx);
  }

  @Override
  public void transform(AffineTransform tx) {
    g.transform(tx);
  }

  @Override
  public void rotate(double theta) {
    g.rotate(theta);
  }

  @Override
  public void rotate(double theta, double x, double y) {
    g.rotate(theta, x, y);
  }

  @Override
  public void scale(double sx, double sy) {
    g.scale(sx, sy);
  }

  @Override
  public void shear(double shx, double shy) {
    g.shear(shx, shy);
  }

  @Override
  public void translate(double tx, double ty) {
    g.translate(tx, ty);
  }

  @Override
  public void translate(int x, int y) {
    g.translate(x, y);
  }

  @Override
  public void addRenderingHints(Map<?, ?> hints) {
    g.addRenderingHints(hints);
  }

  @Override
  public void clip(Shape s) {
    g.clip(s);
  }

  @Override
  public void draw(Shape s) {
    // The composite must be set again here, because the previous call may have left the
    // non-stroking composite on the graphics.
    g.setComposite(strokingComposite);
    g.draw(s);
  }

  @Override
  public void draw3DRect(int x, int y, int width, int height, boolean raised) {
    g.setComposite(strokingComposite);
    g.draw3DRect(x, y, width, height, raised);
  }

  @Override
  public void drawGlyphVector(GlyphVector gv, float x, float y) {
    // Glyph vectors count as text, so they use the non-stroking composite like fills.
    g.setComposite(nonStrokingComposite);
    g.drawGlyphVector(gv, x, y);
  }

  @Override
  public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
    g.setComposite(nonStrokingComposite);
    g.drawImage(img, op, x, y);
  }

  @Override
  public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
    g.setComposite(nonStrokingComposite);
    return g.drawImage(img, xform, obs);
  }

  @Override
  public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    g.setComposite(nonStrokingComposite);
    g.drawRenderableImage(img, xform);
  }

  @Override
  public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    g.setComposite(nonStrokingComposite);
    g.drawRenderedImage(img, xform);
  }

  @Override
  public void drawString(AttributedCharacterIterator iterator, float x, float y) {
    g.setComposite(nonStrokingComposite);
    g.drawString(iterator, x, y);
  }

  @Override
  public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    g.setComposite(nonStrokingComposite);
    g.drawString(iterator, x, y);
  }

  @Override
  public void drawString(String str, float x, float y) {
    g.setComposite(nonStrokingComposite);
    g.drawString(str, x, y);
  }

  @Override
  public void drawString(String str, int x, int y) {
    g.setComposite(nonStrokingComposite);
    g.drawString(str, x, y);
  }

  @Override
  public void fill(Shape s) {
    g.setComposite(nonStrokingComposite);
    g.fill(s);
  }

  @Override
  public void fill3DRect(int x, int y, int width, int height, boolean raised) {
    g.setComposite(nonStrokingComposite);
    g.fill3DRect(x, y, width, height, raised);
  }

  @Override
  public Color getBackground() {
    // The graphics' background is converted on each call. A null background gives null.
    return toModel(g.getBackground());
  }

  @Override
  public Composite getStrokingComposite() {
    // This returns the stored field rather than the graphics' current composite, which may be the
    // non-stroking one left by the last fill.
    return strokingComposite;
  }

  @Override
  public Composite getNonStrokingComposite() {
    return nonStrokingComposite;
  }

  @Override
  public GraphicsConfiguration getDeviceConfiguration() {
    return g.getDeviceConfiguration();
  }

  @Override
  public FontRenderContext getFontRenderContext() {
    return g.getFontRenderContext();
  }

  @Override
  public Paint getPaint() {
    return g.getPaint();
  }

  @Override
  public Object getRenderingHint(RenderingHints.Key hintKey) {
    return g.getRenderingHint(hintKey);
  }

  @Override
  public RenderingHints getRenderingHints() {
    return g.getRenderingHints();
  }

  @Override
  public Stroke getStroke() {
    return g.getStroke();
  }

  @Override
  public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
    // Hit testing only forwards the call and leaves the graphics' composite as it is.
    return g.hit(rect, s, onStroke);
  }

  @Override
  public void setBackground(Color color) {
    g.setBackground(toAWT(color));
  }

  @Override
  public void setStrokingComposite(Composite comp) {
    // The composite is only stored here. The graphics is unchanged until the next outline call
    // installs it.
    strokingComposite = comp;
  }

  @Override
  public void setNonStrokingComposite(Composite comp) {
    // The composite is only stored. Fills, images and text already drawn keep the composite they
    // were drawn with.
    nonStrokingComposite = comp;
  }

  @Override
  public void setPaint(Paint paint) {
    g.setPaint(paint);
  }

  @Override
  public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
    g.setRenderingHint(hintKey, hintValue);
  }

  @Override
  public void setRenderingHints(Map<?, ?> hints) {
    g.setRenderingHints(hints);
  }

  @Override
  public void setStroke(Stroke s) {
    g.setStroke(s);
  }

  @Override
  public void clearRect(int x, int y, int width, int height) {
    // Clearing does not install either composite, so it runs with whatever composite the last
    // drawing call left on the graphics.
    g.clearRect(x, y, width, height);
  }

  @Override
  public void clipRect(int x, int y, int width, int height) {
    g.clipRect(x, y, width, height);
  }

  @Override
  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    g.copyArea(x, y, width, height, dx, dy);
  }

  @Override
  public GraphicsContext create() {
    // The child graphics starts with the composite the parent graphics last had. The copied fields
    // replace it at the child's first drawing call.
    return new Graphics2DBridge((Graphics2D) g.create(), strokingComposite, nonStrokingComposite);
  }

  @Override
  public GraphicsContext create(int x, int y, int width, int height) {
    // The child graphics is translated and clipped to the given rectangle. The child also copies
    // this bridge's two composites.
    return new Graphics2DBridge((Graphics2D) g.create(x, y, width, height), strokingComposite, nonStrokingComposite);
  }

  @Override
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    g.setComposite(strokingComposite);
    g.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  @Override
  public void drawBytes(byte[] data, int offset, int length, int x, int y) {
    // Bytes and chars are drawn as text, so they take the non-stroking composite.
    g.setComposite(nonStrokingComposite);
    g.drawBytes(data, offset, length, x, y);
  }

  @Override
  public void drawChars(char[] data, int offset, int length, int x, int y) {
    g.setComposite(nonStrokingComposite);
    g.drawChars(data, offset, length, x, y);
  }

  @Override
  public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
    g.setComposite(nonStrokingComposite);
    // The model background color is converted before the call. The boolean result from Graphics2D
    // is returned as it is.
    return g.drawImage(img, x, y, toAWT(bgcolor), observer);
  }

  @Override
  public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
    g.setComposite(nonStrokingComposite);
    return g.drawImage(img, x, y, observer);
  }

  @Override
  public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
    g.setComposite(nonStrokingComposite);
    return g.drawImage(img, x, y, width, height, toAWT(bgcolor), observer);
  }

  @Override
  public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
    g.setComposite(nonStrokingComposite);
    return g.drawImage(img, x, y, width, height, observer);
  }

  @Override
  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
    g.setComposite(nonStrokingComposite);
    return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, toAWT(bgcolor), observer);
  }

  @Override
  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
    g.setComposite(nonStrokingComposite);
    return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
  }

  @Override
  public void drawLine(int x1, int y1, int x2, int y2) {
    g.setComposite(strokingComposite);
    g.drawLine(x1, y1, x2, y2);
  }

  @Override
  public void drawOval(int x, int y, int width, int height) {
    g.setComposite(strokingComposite);
    g.drawOval(x, y, width, height);
  }

  @Override
  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    g.setComposite(strokingComposite);
    g.drawPolygon(xPoints, yPoints, nPoints);
  }

  @Override
  public void drawPolygon(Polygon p) {
    g.setComposite(strokingComposite);
    g.drawPolygon(p);
  }

  @Override
  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    g.setComposite(strokingComposite);
    g.drawPolyline(xPoints, yPoints, nPoints);
  }

  @Override
  public void drawRect(int x, int y, int width, int height) {
    g.setComposite(strokingComposite);
    g.drawRect(x, y, width, height);
  }

  @Override
  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    g.setComposite(strokingComposite);
    g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  @Override
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    g.setComposite(nonStrokingComposite);
    g.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  @Override
  public void fillOval(int x, int y, int width, int height) {
    g.setComposite(nonStrokingComposite);
    g.fillOval(x, y, width, height);
  }

  @Override
  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    g.setComposite(nonStrokingComposite);
    g.fillPolygon(xPoints, yPoints, nPoints);
  }

  @Override
  public void fillPolygon(Polygon p) {
    g.setComposite(nonStrokingComposite);
    g.fillPolygon(p);
  }

  @Override
  public void fillRect(int x, int y, int width, int height) {
    g.setComposite(nonStrokingComposite);
    g.fillRect(x, y, width, height);
  }

  @Override
  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    g.setComposite(nonStrokingComposite);
    g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  @Override
  public Shape getClip() {
    return g.getClip();
  }

  @Override
  public Rectangle getClipBounds() {
    return g.getClipBounds();
  }

  @Override
  public Rectangle getClipBounds(Rectangle r) {
    return g.getClipBounds(r);
  }

  @Override
  public Color getColor() {
    // The graphics' current color is converted to a model color. A null AWT color gives null.
    return toModel(g.getColor());
  }

  @Override
  public Font getFont() {
    return g.getFont();
  }

  @Override
  public FontMetrics getFontMetrics() {
    return g.getFontMetrics();
  }

  @Override
  public FontMetrics getFontMetrics(Font f) {
    return g.getFontMetrics(f);
  }

  @Override
  public boolean hitClip(int x, int y, int width, int height) {
    return g.hitClip(x, y, width, height);
  }

  @Override
  public void setClip(int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  @Override
  public void setClip(Shape clip) {
    g.setClip(clip);
  }

  @Override
  public void setColor(Color c) {
    g.setColor(toAWT(c));
  }

  @Override
  public void setFont(Font font) {
    g.setFont(font);
  }

  @Override
  public void setPaintMode() {
    g.setPaintMode();
    // Both fields are reloaded from the graphics after the mode change. Otherwise the next drawing
    // call would install the old composites again and undo paint mode. Any separate stroking and
    // non-stroking composites set earlier are lost.
    strokingComposite = nonStrokingComposite = g.getComposite();
  }

  @Override
  public void setXORMode(Color c1) {
    // The XOR composite only lives on the graphics. It has to be copied into the fields on the
    // next line, because each drawing call overwrites the graphics' composite from them.
    g.setXORMode(toAWT(c1));
    // the XOR composite serves outlines and fills alike
    strokingComposite = nonStrokingComposite = g.getComposite();
  }
}
