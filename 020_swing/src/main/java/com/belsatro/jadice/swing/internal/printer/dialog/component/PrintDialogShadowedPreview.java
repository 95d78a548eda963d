package com.belsatro.jadice.swing.internal.printer.dialog.component;

import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * {@link JComponent} that paints the preview image with a simple shadow.
 * 
 */
public class PrintDialogShadowedPreview extends JComponent {

  private static final long serialVersionUID = 1L;

  private final BufferedImage original;

  private BufferedImage shadow;

  /**
   * This value is both the border added on each side and the blur kernel width. With 5, the shadow
   * image is 10 px wider and 10 px taller than the original.
   */
  private final int shadowSize = 5;
  private final float shadowOpacity = 0.4f;

  /**
   * Construct a new preview painting component for the given image.
   * 
   * @param image
   *          image (not <code>null</code>)
   */
  @CallOnEDT
  public PrintDialogShadowedPreview(final BufferedImage image) {
    super();
    TGASwingUtil.ensureEventDispatchThread();
    if (image == null) {
      throw new IllegalArgumentException("Image must not be null");
    }
    original = image;
    // Overwrites the caller's image with a solid paper colour. It must run before refreshShadow
    // because the shadow is blurred from this image's alpha.
    paintPaper();
    refreshShadow();
  }

  @SuppressWarnings("boxing")
  @Override
  @CallOnEDT
  public Dimension getPreferredSize() {
    TGASwingUtil.ensureEventDispatchThread();
    // Reserves the shadow border on each side. For example, a 100x140 image gives 110x150.
    return new Dimension(original.getWidth() + 2 * shadowSize, original.getHeight()
            + 2 * shadowSize);
  }

  private void paintPaper() {
    Graphics g = original.getGraphics();
    g.setColor(UIManager.getColor("PrintDialog.preview.paper"));
    g.fillRect(0, 0, original.getWidth(), original.getHeight());
    g.dispose();
  }

  private void refreshShadow() {
    if (original != null) {
      shadow = createDropShadow(original);
    }
  }

  /**
   * Returns a new image that contains the given image and a drop shadow, created with the configured shadow size and
   * opacity.
   * 
   * @param image
   *          image to add drop shadow to
   * @return a new image including a drop shadow
   */
  private BufferedImage createDropShadow(final BufferedImage image) {
    BufferedImage out = prepareImage(image);

    applyShadow(out);

    return out;
  }

  /**
   * Prepare the image for drawing with a drop shadow, by adding a border of shadow size to each side of the given
   * image.
   * 
   * @param image
   *          image to prepare
   * @return prepared image
   */
  private BufferedImage prepareImage(final BufferedImage image) {
    // Create a new image to fit the image and the shadow.
    BufferedImage out = new BufferedImage(image.getWidth() + 2 * shadowSize,
            image.getHeight() + 2 * shadowSize, BufferedImage.TYPE_INT_ARGB);

    // Draw the image into the prepared receiver image.
    Graphics2D outGraphics = out.createGraphics();
    // Offset by shadowSize, leaving a transparent border for the blur to spread into.
    outGraphics.drawImage(image, null, shadowSize, shadowSize);
    outGraphics.dispose();

    return out;
  }

  /**
   * Apply the shadow effect to the image by blurring its alpha channel with a box kernel of shadow size, first
   * horizontally and then vertically.
   * 
   * @param image
   *          to apply shadow to
   */
  private void applyShadow(final BufferedImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    // pixels of the kernel before and after (including) the current pixel
    int left = (shadowSize - 1) / 2;
    // For size 5, left is 2 and right is 3, so the window covers x-2 through x+2.
    int right = shadowSize - left;
    int lastX = width - right;
    int lastY = height - right;
    Color shadowColorBase = UIManager.getColor("PrintDialog.preview.shadow");
    if (shadowColorBase == null)
      shadowColorBase = Color.BLACK;
    // Keeps only the RGB part of the colour. Each pixel's alpha comes from the blur.
    int shadowRGB = shadowColorBase.getRGB() & 0xFFFFFF;

    // Create an alpha kernel
    int[] kernel = new int[shadowSize];
    int kernelIndex, kernelSum;

    // Writes straight into the backing array. This works because prepareImage always creates
    // TYPE_INT_ARGB, so each int is one ARGB pixel and >>> 24 yields alpha.
    int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    int lastRowOffset = right * width;
    // 0.4 / 5 = 0.08. A fully opaque window sums to 1275, which gives alpha 102, so the result
    // always fits in 8 bits.
    float divider = shadowOpacity / shadowSize;

    // horizontal pass
    for (int y = 0, offset = 0; y < height; y++, offset = y * width) {
      kernelSum = 0;
      kernelIndex = 0;

      // sum over the first kernel size pixels
      for (int x = 0; x < shadowSize; x++, offset++) {
        int alpha = pixels[offset] >>> 24;
        // Alphas are kept in a ring buffer because pixels behind the cursor have already been
        // overwritten and can no longer be re-read.
        kernel[x] = alpha;
        kernelSum += alpha;
      }

      // position on first pixel to be manipulated
      offset -= right;

      // update sum and continue to blur image
      for (int x = left; x < lastX; x++, offset++) {
        // Replaces the colour too, so the shadow image holds only shadow colour. The first left
        // and last right-1 pixels of each row are never written.
        pixels[offset] = ((int) (kernelSum * divider)) << 24 | shadowRGB;

        // continue with the next kernel position
        kernelSum -= kernel[kernelIndex];
        // Reads right pixels ahead, a position not yet overwritten in this pass.
        int alpha = pixels[offset + right] >>> 24;
        kernel[kernelIndex] = alpha;
        kernelSum += alpha;
        if (++kernelIndex >= shadowSize) {
          // Wraps the ring-buffer index back to 0.
          kernelIndex -= shadowSize;
        }
      }
    }
    // vertical pass
    for (int x = 0, offset = 0; x < width; x++, offset = x) {
      kernelSum = 0;
      kernelIndex = 0;

      // sum over the first kernel size pixels of the column
      for (int y = 0; y < shadowSize; y++, offset += width) {
        int alpha = pixels[offset] >>> 24;
        kernel[y] = alpha;
        kernelSum += alpha;
      }

      // position on first pixel to be manipulated
      offset -= lastRowOffset;

      for (int y = left; y < lastY; y++, offset += width) {
        pixels[offset] = ((int) (kernelSum * divider)) << 24 | shadowRGB;

        // continue with the next kernel position
        kernelSum -= kernel[kernelIndex];
        // lastRowOffset is right rows, so this reads the not-yet-written pixel below the window.
        int alpha = pixels[offset + lastRowOffset] >>> 24;
        kernel[kernelIndex] = alpha;
        kernelSum += alpha;
        if (++kernelIndex >= shadowSize) {
          kernelIndex -= shadowSize;
        }
      }
    }
  }

  @Override
  @CallOnEDT
  public void paintComponent(final Graphics g) {
    if (shadow != null) {
      // The shadow is painted first so the image is drawn on top of it.
      g.drawImage(shadow, 0, 0, null);
    }
    if (original != null) {
      g.drawImage(original, 0, 0, null);
    }
  }
}
