/*
 * Paints the image of the selected debug result with a one-line size caption above it and red
 * corner marks around its edges. When nothing is selected, or the result has no image, it draws a
 * placeholder image instead. The preferred size follows the image shown, so an enclosing scroll
 * pane can scroll large images.
 */
package com.belsatro.jadice.document.internal.render.debug.gui;

import com.belsatro.jadice.document.internal.render.debug.DebugResult;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

class ResultPanel extends JPanel {
  private static final long          serialVersionUID = 1L;

  private static final int           MARGIN_LEFT      = 20;
  private static final int           MARGIN_RIGHT     = 20;
  private static final int           MARGIN_TOP       = 20;
  private static final int           MARGIN_BOTTOM    = 20;

  private static final BufferedImage EMPTY_IMAGE;

  static {
    // Placeholder image: a 60 by 60 white square with a black diagonal line, drawn when there is
    // no image to show.
    EMPTY_IMAGE = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
    final Graphics2D imgG = EMPTY_IMAGE.createGraphics();
    imgG.setColor(Color.WHITE);
    imgG.fillRect(0, 0, 60, 60);
    imgG.setColor(Color.BLACK);
    imgG.drawLine(0, 0, 60, 60);
    imgG.dispose();
  }

  private static final int  TEXT_AREA_HEIGHT = 24;

  private BufferedImage     currentImage;

  void showResult(DebugResult result) {
    if (result == null || result.getImage() == null) {
      this.currentImage = null;
    } else {
      this.currentImage = result.getImage();
    }

    // revalidate is needed as well as repaint, because the preferred size depends on the image and
    // the scroll pane must learn the new size.
    repaint();
    revalidate();
  }

  @Override
  public void paint(Graphics g2) {
    super.paint(g2);
    final Graphics2D g = (Graphics2D) g2;
    // The text baseline sits one font size below the top margin; the image starts below the fixed
    // 24-pixel text area, at x 20 and y 44.
    final int textY = MARGIN_TOP + g.getFont().getSize();
    if (currentImage == null) {
      g.drawString("No image.", MARGIN_LEFT, textY);
      g.drawImage(EMPTY_IMAGE, null, MARGIN_LEFT, MARGIN_TOP + TEXT_AREA_HEIGHT);
    } else {
      final int width = currentImage.getWidth();
      final int height = currentImage.getHeight();
      final String text = "Image: width=" + width + " height=" + height;
      g.drawString(text, MARGIN_LEFT, textY);
      g.drawImage(currentImage, null, MARGIN_LEFT, MARGIN_TOP + TEXT_AREA_HEIGHT);
      drawCropMarks(g, MARGIN_TOP + TEXT_AREA_HEIGHT, width, height);
    }
  }

  private void drawCropMarks(final Graphics2D g, final int offsetY, final int width, final int height) {
    g.setColor(Color.RED);

    // Each corner point lies one pixel outside the image, and two 10-pixel lines run outward from
    // it. For a 100 by 50 image at y 44, the corners are (19,43), (120,43), (19,94) and (120,94).
    final Point topLeft = new Point(MARGIN_LEFT - 1, offsetY - 1);
    final Point topRight = new Point(MARGIN_LEFT + width, offsetY - 1);
    final Point bottomLeft = new Point(MARGIN_LEFT - 1, offsetY + height);
    final Point bottomRight = new Point(MARGIN_LEFT + width, offsetY + height);

    g.drawLine(topLeft.x - 10, topLeft.y, topLeft.x, topLeft.y);
    g.drawLine(topLeft.x, topLeft.y - 10, topLeft.x, topLeft.y);

    g.drawLine(topRight.x, topRight.y, topRight.x + 10, topRight.y);
    g.drawLine(topRight.x, topRight.y - 10, topRight.x, topRight.y);

    g.drawLine(bottomLeft.x - 10, bottomLeft.y, bottomLeft.x, bottomLeft.y);
    g.drawLine(bottomLeft.x, bottomLeft.y, bottomLeft.x, bottomLeft.y + 10);

    g.drawLine(bottomRight.x, bottomRight.y, bottomRight.x + 10, bottomRight.y);
    g.drawLine(bottomRight.x, bottomRight.y, bottomRight.x, bottomRight.y + 10);

  }

  @Override
  public Dimension getPreferredSize() {
    // Example: a 100 by 50 image gives 20+100+20 = 140 by 20+24+50+20 = 114. The placeholder gives
    // 100 by 124.
    final BufferedImage image = (this.currentImage != null) ? this.currentImage : EMPTY_IMAGE;

    final int width = MARGIN_LEFT + image.getWidth() + MARGIN_RIGHT;
    final int height = MARGIN_TOP + TEXT_AREA_HEIGHT + image.getHeight() + MARGIN_BOTTOM;
    return new Dimension(width, height);
  }
}
