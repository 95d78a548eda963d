package com.belsatro.jadice.document.render;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class RenderResult {

  private final Rectangle2D damage;

  /**
   * Creates a RenderResult that represents a state of an <code>Image</code> after re-rendering happend.
   *
   * @param damageArea represents the area of a background buffer that has been damaged from previous
   *        configurations.
   */
  public RenderResult(Rectangle2D damageArea) {
    // The damage area is cloned, so later changes by the caller do not change this result.
    this.damage = (Rectangle2D) damageArea.clone();
  }

  /**
   * Creates a RenderResult that indicates re-rendering happened, but nothing was damaged on the
   * background buffer.
   */
  public RenderResult() {
    // An empty rectangle means rendering happened without damage, and hasDamage then returns
    // false.
    this.damage = new Rectangle();
  }

  public Rectangle2D getDamage() {
    return damage;
  }

  public boolean hasDamage() {
    // The null check never fails for the two constructors shown here.
    return null != damage && !damage.isEmpty();
  }
}
