package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.annotation.AnnotationRenderSettings;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Set;

/**
 * Contains common services and algorithms used by {@link Renderer}s
 */
public class Renderers {

  /** The log. */
  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(Renderers.class);

  /**
   * Copies only the disabled annotation types onto copyTo. Types already disabled in copyTo stay
   * disabled. Both controls must carry AnnotationRenderSettings.
   */
  public static void applyAnnotationRenderSettings(
      RenderControls settings, RenderControls copyTo) {

    final AnnotationRenderSettings origARS =
        settings
            .getSettings(AnnotationRenderSettings.class);
    final AnnotationRenderSettings copyARS =
        copyTo
            .getSettings(AnnotationRenderSettings.class);

    for (AnnotationType type : (Collection<AnnotationType>) (Collection) origARS.getDisabledAnnotationTypes()) {
      copyARS.setAnnotationRenderingEnabled(type, false);
    }
  }

  /**
   * <p>
   * Restricts the rendered layers to those that are to be printed.
   * </p>
   * <p>
   * All layers of the page are disabled first, then the layers of the print configuration are enabled.
   * </p>
   * 
   * @param page
   *          the page that is rendered
   * @param config
   *          the print configuration
   * @param renderSettings
   *          the render settings to apply
   */
  public static void applyLayerFiltering(Page page,
      PrintJobConfiguration config, RenderControls renderSettings) {

    BaseRenderSettings bRenderControls =
        renderSettings.getBaseRenderSettings();

    // first disable all page layers for rendering
    for (DocumentLayer layer : (Set<DocumentLayer>) (Set) page.getLayers()) {
      // The order matters: disabling every page layer first means that layers missing from the
      // print configuration stay off. Swapping the two loops would leave everything disabled.
      bRenderControls.setDocumentLayerEnabled(layer, false);
    }

    // enable all those the user wants for printing
    for (DocumentLayer documentLayer : config.getLayersToPrint()) {
      bRenderControls.setDocumentLayerEnabled(documentLayer, true);
    }
  }

  /**
   * Determines whether the page could be rendered in another rotation. If so and it fits the requested paper size
   * better, rotate the page size accordingly.
   * 
   * @param paper
   * @param pageSize
   * @return true if rotated
   */
  public static boolean applyOptimalRotation(Rectangle2D paper,
      Dimension pageSize, final PrintJobConfiguration printOptions) {

    // only consider a rotation if the page has to be scaled to the paper
    if (printOptions.isEnlargePageToPaper()
        || pageSize.width > paper.getWidth()
        || pageSize.height > paper.getHeight()) {

      // Compares the scale that fits the page unrotated with the scale that fits it rotated.
      // Example: paper 600x800, page 1000x500. Unrotated gives min(0.6, 1.6) = 0.6, rotated gives
      // min(1.2, 0.8) = 0.8, so the page is rotated.
      double vScaleNormal = paper.getWidth() / pageSize.width;
      double hScaleNormal = paper.getHeight() / pageSize.height;
      double fitVertical = Math.min(vScaleNormal, hScaleNormal);

      double vScaleRotated = paper.getWidth() / pageSize.height;
      double hScaleRotated = paper.getHeight() / pageSize.width;
      double fitHorizontal = Math.min(vScaleRotated, hScaleRotated);

      // On a tie the page keeps its orientation.
      if (fitHorizontal > fitVertical) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Rotating the printed page to better fit the paper.");
        }

        // we rotate the page dimension in relation to the paper
        // and invert the page dimension
        int temp = pageSize.width;
        // pageSize is changed in place, so the caller sees the swapped width and height.
        pageSize.width = pageSize.height;
        pageSize.height = temp;
        return true;
      }
    }

    // No rotation is tried when the page already fits and enlarging is off.
    return false;
  }

  /**
   * Applies the rotation described by <code>rotation</code> to the {@link Graphics2D} <code>printerGraphics</code>.
   * The image dimension gives the size of the image that will be rendered.
   * 
   * @param rotation
   *          Given image rotation
   * @param printerGraphics
   *          Graphics object for printing
   * @param imageDimension
   *          Dimension of the image, which is of concern when rotating the graphics context
   */
  public static void applyDefaultRotation(BaseRenderSettings.Rotation rotation,
      Graphics2D printerGraphics, Dimension imageDimension) {

    // Each translate follows its rotate, so the offset is expressed in rotated coordinates.
    // Example for ROT_180 with a 100x50 image: point (x, y) lands at (100 - x, 50 - y). Other
    // rotation values leave the graphics unchanged, and a null rotation throws in the switch.
    switch (rotation) {
    case ROT_090:
      printerGraphics.rotate(Math.PI / 2);
      printerGraphics.translate(0, -imageDimension.width);
      break;
    case ROT_180:
      printerGraphics.rotate(Math.PI);
      printerGraphics.translate(-imageDimension.width,
          -imageDimension.height);
      break;
    case ROT_270:
      printerGraphics.rotate(-Math.PI / 2);
      printerGraphics.translate(-imageDimension.height, 0);
      break;
    }
  }
}
