/*
 * Renders one page as a scaled preview into a Graphics2D. render builds a 72 dpi snapshot of the
 * page's render controls. It then clips and translates the graphics to the preview-scaled
 * printable area, chooses a rotation and then a zoom, and hands the page to a
 * GraphicsContextRenderer through a Graphics2DBridge. Rotation is stored in the render controls
 * before applyZoom measures the rendered page size, so that measurement is taken with the chosen
 * rotation in place.
 */
package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.DefaultRenderStrategy;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.BaseRenderSettings.Rotation;
import com.belsatro.jadice.document.render.RenderControlInventory;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.TextRenderSettings;
import com.belsatro.jadice.printer.OutputReferenceBase;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.printer.PrinterLogMessages;
import com.belsatro.jadice.printer.internal.PrinterUtilities;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * Draws a preview of a given {@link Page} to a graphics context according to
 * the user's printer or page format settings.
 */
public class PreviewRenderer implements Renderer {
  private static final QualifiedLogger LOG = LoggerFactory
    .getQualifiedLogger(PreviewRenderer.class);

  /**
   * Device resolution given to the snapshot; 72 matches the 1/72-inch unit in which PageFormat
   * sizes are expressed, which is what applyZoom compares rendered sizes against.
   */
  private static final int PREVIEW_RESOLUTION = 72;

  /**
   * Limits in points; getClip scales the format by the smaller of the two ratios against these
   * limits, so the preview stays inside both.
   */
  private int maxPreviewWidth;

  private int maxPreviewHeight;

  /**
   * Creates a new preview renderer.
   * 
   * @param maxPreviewWidth
   *          the preview width limit in typographic points
   * @param maxPreviewHeight
   *          the preview height limit in typographic points
   */
  public PreviewRenderer(int maxPreviewWidth, int maxPreviewHeight) {
    this.maxPreviewWidth = maxPreviewWidth;
    this.maxPreviewHeight = maxPreviewHeight;
  }

  /**
   * Renders a preview of the given request to the supplied graphics context.
   * 
   * @param request
   *          the properties describing the preview content
   * @param graphics
   *          the target graphics context
   */
  @Override
  public void render(PrintRendererRequest request, Graphics2D graphics) {
    // A request without a page returns before the graphics is changed in any way.
    Page page = request.getPage();

    if (page == null) {
      return;
    }

    PrintJobConfiguration printJobConfig = request.getPrintJobConfiguration();
    RenderControls renderControls =
      getBasicRenderControls(page, printJobConfig);

    PageFormat pageFormat = request.getPageFormat();
    double pageFormatToPreviewScale = request.getPageFormatToPreviewScale();

    // Clip and translation come first, so everything drawn afterwards starts at the top-left of
    // the scaled printable area.
    applyClip(getClip(pageFormat, printJobConfig.getOutputReferenceBase()),
      graphics);
    applyRotation(page, printJobConfig, pageFormat, renderControls);
    applyZoom(page, printJobConfig, pageFormat, pageFormatToPreviewScale,
      renderControls, graphics);

    // Captured after applyClip and applyZoom have translated the graphics, so the restore below
    // returns to that translated state; the clip and the two rendering hints set here are left in
    // place.
    AffineTransform renderTransform = graphics.getTransform();
    Stroke renderStroke = graphics.getStroke();

    // Let the GraphicsContext render the content

    graphics.setRenderingHint(
      java.awt.RenderingHints.KEY_FRACTIONALMETRICS,
      java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON);

    graphics.setRenderingHint(
      java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
      java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    // A failure inside the drawing step is logged and not rethrown, so the stroke and transform
    // restore below still runs.
    try {
      GraphicsContextRenderer rend = new GraphicsContextRenderer(
        new DefaultRenderStrategy());
      rend.setClearPageBackground(false);

      rend.render(
        request.getPage(), new Graphics2DBridge(graphics), renderControls);
    } catch (Exception e) {
      if (LOG.isErrorEnabled()) {
        LOG.error(PrinterLogMessages.PRINTER_PRINT_PAGE_RENDER_ERROR, e);
      }
    }

    // Restore old stroke and transform

    graphics.setStroke(renderStroke);
    graphics.setTransform(renderTransform);
  }

  /**
   * The clip is set in the current coordinates and the origin is then moved to the clip's corner,
   * so content drawn at (0,0) afterwards lands on the clip's top-left.
   */
  private void applyClip(Rectangle2D clip, Graphics2D g2D) {
    // Set clip

    g2D.setClip(clip);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Set clip [" + clip + "]");
    }

    // Set graphics translation

    g2D.translate(clip.getX(), clip.getY());

    if (LOG.isDebugEnabled()) {
      LOG.debug("Set graphics translation [x,y (" + clip.getX() + ", "
                + clip.getY() + ")]");
    }
  }

  private void applyRotation(
                Page page,
                PrintJobConfiguration printJobConfig,
                PageFormat format,
                RenderControls renderControls) {

    // Set rotation

    Rotation rotate = getRotation(page, format, printJobConfig);
    renderControls.getBaseRenderSettings().setRotation(rotate);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Set rotation [" + rotate + "]");
    }
  }

  /**
   * pageFormatScaleFactor is the rendered page size over the unscaled format size, times the
   * preview scale. rendererScaleFactor fits the page into the paper, meaning the imageable area
   * for PAGEFORMAT and the full sheet otherwise. Example with full sheet: scale 0.5, format
   * 306x396, page 612x792 gives 1.0*0.5 = 0.5 and fit min(306/612, 396/792) = 0.5, so neither
   * branch fires and the zoom is 0.5.
   */
  private void applyZoom(
                Page page,
                PrintJobConfiguration printJobConfig,
                PageFormat pageFormat,
                double pageFormatToPreviewScale,
                final RenderControls renderControls,
                Graphics2D g2D) {

    // Creates scaling according to the PageFormat object

    Dimension pageDimension = Pages.getRenderedSize(page, renderControls);

    // A PageFormat is in 72 dpi resolution, so these values can be used to
    // scale the document according to the specified PageFormat width and
    // height.

    PageFormat originalPageFormat =
      getOriginalPageFormat(pageFormat, pageFormatToPreviewScale);

    boolean portrait =
      originalPageFormat.getOrientation() == PageFormat.PORTRAIT;

    final double pageFormatScaleFactor =
      getPageFormatScaleFactor(pageDimension, portrait,
        originalPageFormat)
                                        * pageFormatToPreviewScale;

    double paperWidth, paperHeight;

    if (printJobConfig.getOutputReferenceBase() == OutputReferenceBase.PAGEFORMAT) {
      paperWidth = pageFormat.getImageableWidth();
      paperHeight = pageFormat.getImageableHeight();
    } else {
      paperWidth = pageFormat.getWidth();
      paperHeight = pageFormat.getHeight();
    }

    // The smaller direction wins so the whole page fits; paper 300x400 and page 600x600 give
    // min(0.5, 0.667) = 0.5.
    final double rendererScaleFactor =
      Math.min(paperWidth / pageDimension.getWidth(), paperHeight
                                                      / pageDimension.getHeight());

    boolean adjustZoom = false;

    // Both checks use the same fit factor, and their conditions exclude each other, so at most one
    // of them sets the zoom.
    if (printJobConfig.isShrinkPageToPaper()) {
      if (rendererScaleFactor < pageFormatScaleFactor) {
        // Shrink

        if (LOG.isDebugEnabled()) {
          LOG.debug("Set scale factor [" + rendererScaleFactor + "]");
        }

        adjustZoom = true;

        renderControls.getBaseRenderSettings().setZoom(
          (float) rendererScaleFactor);
      }

    }

    if (printJobConfig.isEnlargePageToPaper()) {
      if (rendererScaleFactor > pageFormatScaleFactor) {
        // Enlarge

        if (LOG.isDebugEnabled()) {
          LOG.debug("Set scale factor [" + rendererScaleFactor + "]");
        }

        adjustZoom = true;

        renderControls.getBaseRenderSettings().setZoom(
          (float) rendererScaleFactor);
      }
    }

    // The size is measured again because the earlier measurement was taken before this zoom was
    // set.
    if (!adjustZoom) {
      renderControls.getBaseRenderSettings().setZoom(
        (float) pageFormatScaleFactor);

      pageDimension = Pages.getRenderedSize(page, renderControls);

      Rotation rotate =
        renderControls.getBaseRenderSettings().getRotation();

      // With a 270-degree rotation, a page taller than the paper is shifted up by the overflow:
      // paper height 400 and page height 450 give diff -50 and a translate of (0, -50); a page
      // that fits stays put.
      if (rotate == Rotation.ROT_270) {
        double diff = paperHeight - pageDimension.getHeight();

        if (diff < 0) {
          g2D.translate(0, diff);
        }

      }
    }

  }
  
  /**
   * For landscape, width and height are read swapped. getOriginalPageFormat stores the already
   * orientation-adjusted sizes as paper and sets the orientation again, so after this swap the
   * divisors equal the request format's own getWidth and getHeight divided by the preview scale.
   */
  private double getPageFormatScaleFactor(Dimension dim, boolean portrait, PageFormat pageFormat) {
    double width =
      portrait ? pageFormat.getWidth() : pageFormat.getHeight();
    
    double height =
      portrait ? pageFormat.getHeight() : pageFormat.getWidth();

    double pageFormatScaleWidth = dim.getWidth() / width;
    double pageFormatScaleHeight = dim.getHeight() / height;

    return Math.min(pageFormatScaleWidth, pageFormatScaleHeight);
  }


  /**
   * Undoes the preview scaling by dividing every paper and imageable value by the scale and
   * rounding to whole points; a width of 306.4 at scale 0.5 becomes 612.8 and is rounded to 613.
   */
  private PageFormat getOriginalPageFormat(
                PageFormat pageFormat,
                double pageFormatToPreviewScale) {

    double imageableX =
      Math.round(pageFormat.getImageableX()
                 / pageFormatToPreviewScale);

    double imageableY =
      Math.round(pageFormat.getImageableY()
                 / pageFormatToPreviewScale);

    double imageableWidth =
      Math.round(pageFormat.getImageableWidth()
                 / pageFormatToPreviewScale);

    double imageableHeight =
      Math.round(pageFormat.getImageableHeight()
                 / pageFormatToPreviewScale);

    double width =
      Math.round(pageFormat.getWidth() / pageFormatToPreviewScale);

    double height =
      Math.round(pageFormat.getHeight() / pageFormatToPreviewScale);

    Paper paper = new Paper();

    paper.setSize(width, height);
    paper.setImageableArea(
      imageableX, imageableY, imageableWidth, imageableHeight);

    PageFormat originalPageFormat = new PageFormat();
    originalPageFormat.setOrientation(pageFormat.getOrientation());
    originalPageFormat.setPaper(paper);
    return originalPageFormat;
  }

  /**
   * Landscape requires width strictly greater than height, so a square page or format counts as
   * portrait; ROT_270 results only with rotate-to-fit on and the page's own size differing in
   * orientation from the format.
   */
  Rotation getRotation(
                Page page,
                PageFormat pageFormat,
                PrintJobConfiguration printJobConfig) {
    Rotation rotate = Rotation.ROT_000;

    if (printJobConfig.isRotateToFit()) {
      Dimension2D size = page.getSize();

      boolean isPageLandscape = size.getWidth()
                                > size.getHeight();

      boolean isPrintAreaLandscape = pageFormat.getWidth() > pageFormat
        .getHeight();

      if (isPageLandscape && !isPrintAreaLandscape
          || !isPageLandscape && isPrintAreaLandscape) {
        rotate = Rotation.ROT_270;
      }
    }
    return rotate;
  }

  /*
   * Should create render controls with rendering hints according to the print
   * job configuration.
   */
  private RenderControls getBasicRenderControls(
                Page page,
                PrintJobConfiguration printJobConfig) {

    // Create base render controls

    RenderControlInventory inventory =
      printJobConfig.getRenderControlInventory();

    RenderControls parentRenderControls =
      inventory.getDocumentRenderControl();

    // Every setting below is applied to this snapshot rather than to the control object held by
    // the inventory.
    RenderControls renderControls =
      inventory.getPageRenderControl(page, true).createSnapshot();

    // Set resolution of render controls

    BaseRenderSettings baseSettings =
      renderControls.getBaseRenderSettings();

    // Fixing 72 dpi keeps the rendered size measured in applyZoom in the same units as the page
    // format.
    baseSettings
      .setDeviceResolution(PREVIEW_RESOLUTION);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Set preview resolution [" +
                baseSettings.getDeviceResolution() + " dpi]");
    }

    // Set anti alias mode

    TextRenderSettings textSettings =
      renderControls.getTextRenderSettings();

    textSettings
      .setAntiAliasingMode(TextRenderSettings.AntiAliasingMode.SIMPLE);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Set anti aliasing mode ["
                + textSettings.getAntiAliasingMode() + "]");
    }

    // The following controls are used for print and preview

    Renderers.applyAnnotationRenderSettings(
      parentRenderControls, renderControls);

    // Layer filtering

    Renderers.applyLayerFiltering(page, printJobConfig, renderControls);

    return renderControls;
  }

  /**
   * The printable area chosen by the reference base is scaled uniformly and its bounds returned;
   * limits 200x200 and a 612x792 format give min(0.327, 0.253) = 0.253.
   */
  private Rectangle2D getClip(PageFormat pageFormat,
                              OutputReferenceBase outputReferenceBase) {

    // Cut printable area from paper

    Rectangle2D printableArea =
      PrinterUtilities
        .getImageableArea(pageFormat, outputReferenceBase);

    // Scale to preview size

    double scaleFactor =
      Math.min(maxPreviewWidth / pageFormat.getWidth(),
        maxPreviewHeight / pageFormat.getHeight());

    if (LOG.isDebugEnabled()) {
      LOG.debug("Using PageFormat scale factor [" + scaleFactor + "]");
    }

    AffineTransform transform =
      AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
    
    return AffineTransforms.createTransformedBounds(transform, printableArea);
  }
}
