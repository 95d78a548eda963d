package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Base class of the rendered images of the render pipeline. Subclasses compute the pixels of a
 * requested rectangle in {@link #computeRect(Rectangle)}; nothing is cached here. By default the
 * image is a single tile.
 */
public abstract class BaseRenderedImage implements RenderedImage {
  protected final Vector<RenderedImage> sources = new Vector<RenderedImage>(1);

  private final Rectangle bounds = new Rectangle();

  /**
   * Returns the pixels of the given rectangle, which lies within the image bounds. The raster is
   * located at the rectangle; it may be <code>null</code> if the pixels cannot be had any more.
   */
  protected abstract Raster computeRect(Rectangle rect);

  /**
   * Returns the bounds of the given image.
   */
  protected static Rectangle getBounds(RenderedImage image) {
    return new Rectangle(image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight());
  }

  /**
   * Returns the bounds of this image; changing the rectangle changes the image's bounds.
   */
  public Rectangle getBounds() {
    return bounds;
  }

  protected void setBounds(Rectangle r) {
    bounds.setBounds(r);
  }

  protected void setSize(int width, int height) {
    bounds.setSize(width, height);
  }

  protected void setOrigin(int x, int y) {
    bounds.setLocation(x, y);
  }

  protected int tileXtoX(int tileX) {
    return tileX * getTileWidth() + getTileGridXOffset();
  }

  protected int tileYtoY(int tileY) {
    return tileY * getTileHeight() + getTileGridYOffset();
  }

  @Override
  public Vector<RenderedImage> getSources() {
    return sources;
  }

  @Override
  public Object getProperty(String name) {
    return Image.UndefinedProperty;
  }

  @Override
  public String[] getPropertyNames() {
    return null;
  }

  @Override
  public int getMinX() {
    return bounds.x;
  }

  @Override
  public int getMinY() {
    return bounds.y;
  }

  @Override
  public int getWidth() {
    return bounds.width;
  }

  @Override
  public int getHeight() {
    return bounds.height;
  }

  @Override
  public int getNumXTiles() {
    return (getWidth() + getTileWidth() - 1) / getTileWidth();
  }

  @Override
  public int getNumYTiles() {
    return (getHeight() + getTileHeight() - 1) / getTileHeight();
  }

  @Override
  public int getMinTileX() {
    return 0;
  }

  @Override
  public int getMinTileY() {
    return 0;
  }

  @Override
  public int getTileWidth() {
    return getWidth();
  }

  @Override
  public int getTileHeight() {
    return getHeight();
  }

  @Override
  public int getTileGridXOffset() {
    return getMinX();
  }

  @Override
  public int getTileGridYOffset() {
    return getMinY();
  }

  @Override
  public Raster getTile(int tileX, int tileY) {
    return computeRect(new Rectangle(tileXtoX(tileX), tileYtoY(tileY), getTileWidth(), getTileHeight()).intersection(bounds));
  }

  @Override
  public Raster getData() {
    return computeRect(new Rectangle(bounds));
  }

  @Override
  public Raster getData(Rectangle rect) {
    return computeRect(rect.intersection(bounds));
  }

  @Override
  public WritableRaster copyData(WritableRaster raster) {
    if (null == raster) {
      raster = Raster.createWritableRaster(getSampleModel().createCompatibleSampleModel(getWidth(), getHeight()),
          bounds.getLocation());
    }
    raster.setRect(getData(raster.getBounds()));
    return raster;
  }
}
