/*
 * Checks that Graphics2DBridge uses its non-stroking composite for fills and leaves outlines on
 * the stroking one.
 */
package com.belsatro.jadice.document.internal.render.j2d;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.internal.model.Color;

import java.awt.AlphaComposite;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class Graphics2DBridgeTest {

  @Test
  public void outlinesUseTheStrokingAndFillsTheNonStrokingComposite() {
    final BufferedImage bi = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
    final Graphics2DBridge gc = new Graphics2DBridge(bi.createGraphics());
    gc.setColor(Color.BLUE);
    // Alpha 0 makes every fill invisible; the stroking composite is left as it was.
    gc.setNonStrokingComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0f));

    gc.fill(new Rectangle(0, 0, 20, 20));
    gc.draw(new Rectangle(5, 5, 10, 10));
    gc.dispose();

    // (2, 2) lies inside the fill but off the outline, so it stays fully transparent, while (5,
    // 10) lies on the outline's left edge.
    assertEquals(0, bi.getRGB(2, 2));
    assertEquals(0xff0000ff, bi.getRGB(5, 10));
  }
}
