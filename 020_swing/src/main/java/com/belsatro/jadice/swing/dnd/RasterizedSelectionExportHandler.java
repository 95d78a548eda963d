/*
 * Exports a selection as a rasterized image with a single data flavor. The flavor is offered only
 * when a document and a selection are given and the document's permissions grant an
 * ExportSelectionIntent for them. The export action follows from that list: COPY when it is
 * non-empty, otherwise NONE. getTransferData renders only the selection's area of its page at the
 * export resolution. It uses the page view's render controls when the view component is a
 * PageView.
 */
package com.belsatro.jadice.swing.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.auth.ExportSelectionIntent;
import com.belsatro.jadice.document.flavor.JadiceRasteredImageDataFlavor;
import com.belsatro.jadice.document.render.PageImageRenderer;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Collections;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * {@link ExportHandler} that can  export a {@link Selection} to a rasterized format.
 * 
 */
public class RasterizedSelectionExportHandler implements ExportHandler<Selection> {
  private static final Logger logger = LoggerFactory.getLogger(RasterizedSelectionExportHandler.class);
  /**
   * Default resolution of 72, passed to the renderer as the device resolution. The setter does not
   * validate it.
   */
  private int exportResolution = 72;

  public List<? extends DataFlavor> populateTransferDataFlavors(Selection selection, ExportParameters exportParameters) {
    // Only the document and the selection are needed here; the view component is used only when
    // rendering.
    if (exportParameters.getDocument() == null || selection == null) {
      logger.debug("No view, document or selection provided");
      return Collections.emptyList();
    }
    
    final Document doc = exportParameters.getDocument();
    final JadiceRasteredImageDataFlavor dataFlavor = JadiceRasteredImageDataFlavor.get();
    // Permission is checked again on every call, so the offered flavors and the export action can
    // change between calls.
    if (!doc.getPermissions().isPermissionGranted(doc, new ExportSelectionIntent(selection, dataFlavor))) {
      logger.debug("Permisson to export is not granted");
      return Collections.emptyList();
    }
    
    return Collections.singletonList(dataFlavor);
  }
  
  public int getExportAction(Selection selection, ExportParameters exportParameters) {
    List<? extends DataFlavor> flavours = populateTransferDataFlavors(selection, exportParameters);
    
    return flavours.isEmpty() ? TransferHandler.NONE : TransferHandler.COPY;
  }

  public Object getTransferData(Selection selection, DataFlavor flavor, ExportParameters exportParameters) throws UnsupportedFlavorException {
    // Any flavor other than the rasterized image flavor, or a missing selection, is rejected.
    if(!flavor.equals(JadiceRasteredImageDataFlavor.get()) || selection == null) throw new UnsupportedFlavorException(flavor);
    
    logger.debug("Exporting the current selection as rasterized image");
    
    // Render the image with the current render controls state and with the area override.
    final Page page = selection.getPage();
    PageImageRenderer renderer = new PageImageRenderer(page);
    
    // Without a PageView the renderer keeps its own render controls.
    if(null != exportParameters.getViewComponent() 
        && exportParameters.getViewComponent() instanceof PageView) {
      // Re-use the page view's render controls for the resulting image.
      renderer.setRenderControls(((PageView) exportParameters.getViewComponent()).getPageControls(page).createSnapshot());
    }
    RenderControls rc = renderer.getRenderControls();
    // Set after the render controls are chosen, so the export resolution applies in both cases.
    rc.getBaseRenderSettings().setDeviceResolution(getExportResolution());

    // Transform the selection bounds into rendered coordinates and clip them to the rendered page size.
    Rectangle selectionBounds = 
        AffineTransforms.createTransformedBounds(
            rc.getBaseRenderSettings().getAffineTransform(page.getSize()), 
            selection.getBounds());
    
    // The selection bounds are now in rendered coordinates, so they are compared with the page's
    // rendered size rather than its page size.
    Dimension renderTarget = Pages.getRenderedSize(page, rc);
    
    // Clips to the page. For example, transformed bounds of (-10,-10,50,50) on a 400x600 render
    // give (0,0,40,40).
    renderer.setRenderArea(selectionBounds.intersection(new Rectangle(renderTarget)));

    renderer.setEnableCaching(true);
    
    // The rendered image is itself the transfer data for the rasterized flavor.
    return renderer.renderImage();
  }
  
  /**
   * @return the target resolution for a rasterized selection export.
   */
  public int getExportResolution() {
    return exportResolution;
  }
  
  /**
   * Sets the resolution of a rasterized export target.
   * 
   * @param exportResolution the export resolution to use.
   */
  public void setExportResolution(int exportResolution) {
    this.exportResolution = exportResolution;
  }

}
