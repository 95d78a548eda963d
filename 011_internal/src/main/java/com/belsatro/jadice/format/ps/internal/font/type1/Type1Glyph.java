package com.belsatro.jadice.format.ps.internal.font.type1;

import java.awt.Shape;

/**
 * A parsed Type 1 glyph: its name, its outline and its advance, both in text space.
 */
public class Type1Glyph {

  private final String name;
  private final Shape shape;
  private final float width;
  private final float height;

  public Type1Glyph(String name, Shape shape, float width, float height) {
    this.name = name;
    this.shape = shape;
    this.width = width;
    this.height = height;
  }

  public String getName() {
    return name;
  }

  public Shape getShape() {
    return shape;
  }

  public float getWidth() {
    return width;
  }

  public float getHeight() {
    return height;
  }
}
