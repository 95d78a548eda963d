package com.belsatro.jadice.appbase.commands;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.auth.ExportSelectionIntent;
import com.belsatro.jadice.document.render.PageImageRenderer;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.commands.AbstractSelectionCommand;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.injection.Argument;
import com.belsatro.util.swing.action.injection.Parameter;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collection;

/**
 * CopyRasterizedSelectionCommand puts a rendering of the first page selection on the system clipboard.
 * <p>
 * Rendering is done using {@link com.belsatro.jadice.document.render.PageImageRenderer} and {@link com.belsatro.jadice.document.render.RenderControls}.<br />
 * Selection Processing is done as defined in {@link com.belsatro.jadice.swing.commands.AbstractSelectionCommand}<br />
 * <p>
 * {@link com.belsatro.jadice.document.render.RenderControls} Settings will be copied as snapShot from pageview if set, otherwise the settings of the page will be used.
 */
public class CopyRasterizedSelectionCommand extends AbstractSelectionCommand {

  private static final Logger log = LoggerFactory
      .getLogger(CopyRasterizedSelectionCommand.class);

  /**
   * Device resolution for the copied image. It defaults to 72 and can be replaced through the
   * optional parameter setter.
   */
  private int exportResolution = 72;
  /**
   * Optional. When null, the renderer keeps the controls it derives from the page itself.
   */
  private PageView pageView;

  @Override
  protected boolean canExecute() {
    if (!super.canExecute()) {
      return false;
    }

    // Only the first selection is checked and copied. Any further selections are ignored.
    Selection selection = getFirstSelection();

    return isAllowed(selection);
  }

  /**
   * Copies this command's selection to the system clipboard.
   */
  @Override
  protected void execute() {
    final Selection selection = getFirstSelection();

    // If any segment of the page denies export, the clipboard is left unchanged.
    if (!isAllowed(selection)) {
      return;
    }

    // The image is rendered only when a clipboard consumer requests the image flavor, not when the
    // command runs. The captured selection is used at that later time.
    Transferable transfer = new Transferable() {

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(DataFlavor.imageFlavor);
      }

      @Override
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.imageFlavor };
      }

      @Override
      public Object getTransferData(DataFlavor flavor)
          throws UnsupportedFlavorException, IOException {
        if (!flavor.equals(DataFlavor.imageFlavor)) {
          throw new UnsupportedFlavorException(flavor);
        }
        // Every request builds a new renderer and renders again.
        return getRendering(selection.getPage(), selection.getBounds());
      }

    };
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // No owner is passed, so nothing is notified when other content replaces this one.
    clipboard.setContents(transfer, null);
  }

  /**
   * Returns true, if content extraction is allowed by all pagesegments,
   * otherwise, false is returned.
   * 
   * @return true, if content extraction is allowed by all pagesegments, otherwise, false is returned.
   */
  protected boolean isAllowed(Selection selection) {
    // One denying segment blocks the whole selection. The denying segment's class name is logged.
    Page page = selection.getPage();
    ExportSelectionIntent extractionIntent = new ExportSelectionIntent(selection, null);
    for (PageSegment segment : page.getPageSegments()) {
      if (!segment.getPermissions().isPermissionGranted(segment, extractionIntent)) {
        log.warn(segment.getClass().getSimpleName()
            + " does not allow content extraction.");
        return false;
      }
    }
    return true;
  }

  public boolean isAvailable() {
    // When the system clipboard is inaccessible, the command is unavailable and a warning is
    // logged on each check.
    boolean allowed = GraphicsEnvironment.isSystemClipboardAccessible();

    if (!allowed && log.isWarnEnabled()) {
      log.warn("Could not instantiate Command. "
          + this.getClass().getCanonicalName()
          + "Security Manager denies access to system clipboard !");
    }

    return allowed;
  }

  /**
   * Render the given area of a page
   * 
   * @return the given area of the page, rendered to a BufferedImage
   */
  protected BufferedImage getRendering(Page page, Rectangle2D bounds) {
    PageImageRenderer renderer = new PageImageRenderer(page);
    if (null != pageView)
      renderer.setRenderControls(pageView.getPageControls(page).createSnapshot());
    RenderControls controls = renderer.getRenderControls();
    // Set before the transform is read below, so the area is computed at the export resolution.
    controls.getBaseRenderSettings().setDeviceResolution(getExportResolution());
    Rectangle2D area = AffineTransforms.createTransformedBounds(
        controls.getBaseRenderSettings().getAffineTransform(page.getSize()), bounds);
    // Clipped to the rendered page size. For example, a selection spanning x from -10 to 50 on a
    // page rendered 600 wide renders only 0 to 50.
    renderer.setRenderArea(area.createIntersection(new Rectangle(
        Pages.getRenderedSize(page, controls))).getBounds());
    renderer.setEnableCaching(true);

    return renderer.renderImage();
  }

  @Parameter(optional = true)
  public void setExportResolution(int exportResolution) {
    this.exportResolution = exportResolution;
  }

  /**
   * @return the exportResolution
   */
  public int getExportResolution() {
    return exportResolution;
  }

  /**
   * @return the pageView
   */
  public PageView getPageView() {
    return pageView;
  }

  /**
   * @param pageView
   *          the pageView to set
   */
  @Argument(optional = true)
  public void setPageView(PageView pageView) {
    this.pageView = pageView;
  }

}
