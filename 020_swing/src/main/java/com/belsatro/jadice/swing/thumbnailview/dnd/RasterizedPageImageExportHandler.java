package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.auth.ExportIntent;
import com.belsatro.jadice.document.flavor.JadiceRasteredImageDataFlavor;
import com.belsatro.jadice.document.render.PageImageRenderer;
import com.belsatro.jadice.swing.dnd.ExportHandler;
import com.belsatro.jadice.swing.dnd.ExportParameters;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.thumbnailview.ThumbnailView;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Collections;
import java.util.List;

/**
 * An {@link ExportHandler} which exports pages as {@link JadiceRasteredImageDataFlavor}.
 * 
 */
public class RasterizedPageImageExportHandler implements ExportHandler<List<Page>> {

  private static final Logger logger = LoggerFactory.getLogger(RasterizedPageImageExportHandler.class);

  private int exportResolution = 72;

  public Object getTransferData(List<Page> selection, DataFlavor flavor, ExportParameters exportParameters) throws UnsupportedFlavorException {

    if (!flavor.equals(JadiceRasteredImageDataFlavor.get())) {
      throw new UnsupportedFlavorException(flavor);
    }

    // only the first page is exported
    final Page page = selection.get(0);

    final PageImageRenderer renderer = new PageImageRenderer(page);

    if (null != exportParameters.getViewComponent()) {

      if (exportParameters.getViewComponent() instanceof PageView) {
        // take settings from page view, that implicitly includes zoom factor
        renderer.setRenderControls(((PageView) exportParameters.getViewComponent()).getPageControls(page).createSnapshot());
      } else if (exportParameters.getViewComponent() instanceof ThumbnailView && ((ThumbnailView) exportParameters.getViewComponent()).getPageView() != null) {
        // take settings from page view, as underlying page view is defined, but normally zoom factor is set to 1
        renderer.setRenderControls(((ThumbnailView) exportParameters.getViewComponent()).getPageView().getPageControls(page).createSnapshot());
        renderer.getRenderControls().getBaseRenderSettings().setZoom(1.0F);
      }
    }

    // repeatable variant, always use the same resolution setting
    renderer.getRenderControls().getBaseRenderSettings().setDeviceResolution(getExportResolution());
    renderer.setEnableCaching(true);

    return renderer.renderImage();

  }

  public List<? extends DataFlavor> populateTransferDataFlavors(List<Page> selection, ExportParameters exportParameters) {

    if (null == exportParameters.getDocument() || null == selection || selection.isEmpty()) {
      logger.debug("No document or selection provided");
      return Collections.emptyList();
    }

    Document doc = exportParameters.getDocument();
    JadiceRasteredImageDataFlavor newFlavor = JadiceRasteredImageDataFlavor.get();

    if (!doc.getPermissions().isPermissionGranted(doc, new ExportIntent(Collections.singletonList(selection.get(0)), newFlavor))) {
      logger.debug("Permisson to export is not granted");
      return Collections.emptyList();
    }

    return Collections.singletonList((DataFlavor) newFlavor);
  }

  public int getExportAction(List<Page> selection, ExportParameters exportParameters) {

    return populateTransferDataFlavors(selection, exportParameters).isEmpty() ? 0 : 1;

  }

  /**
   * Sets the resolution (in DPI) of the exported image.
   * 
   * @param exportResolution
   *          in DPI
   */
  public void setExportResolution(int exportResolution) {

    this.exportResolution = exportResolution;
  }

  /**
   * Gets the resolution (in DPI) of the exported image.
   * 
   * @return in DPI
   */
  public int getExportResolution() {

    return exportResolution;
  }
}
