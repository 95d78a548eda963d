package com.belsatro.jadice.document.internal.model;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A tiling pattern paint: a pattern cell (a render element) repeated at fixed steps over the
 * area to be painted. Cell, steps and position are given in pattern space, which the pattern
 * transform maps into the default user space of the page.
 */
public class Pattern implements Paint {
  private final RenderElement renderElement;
  private final AffineTransform affineTransform;
  private final Rectangle2D positionAndSize;
  private final double stepX;
  private final double stepY;
  private final Color color;
  private final boolean translucent;

  /**
   * @param renderElement the content of one cell
   * @param affineTransform pattern space to default user space
   * @param positionAndSize the cell's bounding box in pattern space
   * @param stepX the horizontal spacing of cells
   * @param stepY the vertical spacing of cells
   * @param color the color of an uncolored pattern's cell, else the dominant color
   * @param translucent whether the cells leave parts of the painted area uncovered
   */
  public Pattern(RenderElement renderElement, AffineTransform affineTransform, Rectangle2D positionAndSize,
      double stepX, double stepY, Color color, boolean translucent) {
    this.renderElement = renderElement;
    this.affineTransform = affineTransform;
    this.positionAndSize = positionAndSize;
    this.stepX = stepX;
    this.stepY = stepY;
    this.color = color;
    this.translucent = translucent;
  }

  public RenderElement getRenderElement() {
    return renderElement;
  }

  public AffineTransform getAffineTransform() {
    return affineTransform;
  }

  public Rectangle2D getPositionAndSize() {
    return positionAndSize;
  }

  public double getStepX() {
    return stepX;
  }

  public double getStepY() {
    return stepY;
  }

  public Color getColor() {
    return color;
  }

  public boolean isTranslucent() {
    return translucent;
  }
}
