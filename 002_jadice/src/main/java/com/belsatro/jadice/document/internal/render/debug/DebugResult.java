package com.belsatro.jadice.document.internal.render.debug;

import java.awt.image.BufferedImage;

/**
 * A partial render result shown by the debug presenters: an image and the message naming it.
 */
public class DebugResult {
  private final BufferedImage image;
  private final String name;

  public DebugResult(BufferedImage image, String name) {
    this.image = image;
    this.name = name;
  }

  public BufferedImage getImage() {
    return image;
  }

  public String getName() {
    return name;
  }

  /**
   * The name, as lists and text filters show it.
   */
  @Override
  public String toString() {
    return name;
  }
}
