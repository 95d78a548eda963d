/*
 * Collects intermediate rendering images for debugging and forwards each one to a list of
 * presenters. The list is filled at construction, and the eager singleton holds a single
 * DebugFramePresenter. Every addDebugResult overload turns its input into a BufferedImage and ends
 * in the BufferedImage overload. That overload snapshots the image once and passes the shared copy
 * to every presenter.
 */
package com.belsatro.jadice.document.internal.render.debug;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.renderable.ImageMaskRable;
import com.belsatro.jadice.document.internal.render.debug.gui.DebugFramePresenter;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderContext;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PartialResultsDebugger {
  /**
   * Identity transform with a black nonstroking paint hint; the Image overload renders with this
   * context.
   */
  private static final RenderContext DEFAULT_RENDER_CONTEXT = new RenderContext(new AffineTransform(), new RenderingHints(ImageMaskRable.KEY_NONSTROKING_PAINT, Color.BLACK));

  private final List<ResultsPresenter> resultPresenters = new ArrayList<>();
  private static PartialResultsDebugger instance = new PartialResultsDebugger();
  
  private PartialResultsDebugger() {
    resultPresenters.add(createDebugFramePresenter());
  }
  
  private DebugFramePresenter createDebugFramePresenter() {
    return new DebugFramePresenter();
  }
  
  public static final PartialResultsDebugger getInstance() {
    return instance;
  }
  
  /**
   * The image is copied once, so later drawing into the caller's image does not change what
   * presenters show. Each presenter still gets its own DebugResult wrapping the same copy.
   */
  public void addDebugResult(BufferedImage result, String message) {
    final BufferedImage debugResult = copyImg(result);
    for (ResultsPresenter resultsPresenter : resultPresenters) {
      resultsPresenter.addDebugResult(new DebugResult(debugResult, message));
    }
  }

  private BufferedImage copyImg(BufferedImage result) {
    final WritableRaster resultRaster = result.getColorModel().createCompatibleWritableRaster(result.getWidth(), result.getHeight());
    final Hashtable props = new Hashtable();
    // BufferedImage returns null from getPropertyNames when it has no properties, hence this
    // guard.
    if(result.getPropertyNames() != null) {
      for (String propertyName : result.getPropertyNames()) {
        props.put(propertyName, result.getProperty(propertyName));
      }
    }
    resultRaster.setRect(result.getRaster());
    return new BufferedImage(result.getColorModel(), resultRaster, result.getColorModel().isAlphaPremultiplied(), props);
  }
  
  /**
   * rasterType must be a BufferedImage image type constant; setData copies the raster into the new
   * image.
   */
  public void addDebugResult(Raster raster, int rasterType, String message) {
    final BufferedImage result = new BufferedImage(raster.getWidth(), raster.getHeight(), rasterType);
    result.setData(raster);
    addDebugResult(result, message);
  }
  
  public void addDebugResult(Raster raster, ColorModel sourceCM, String message) {
    final WritableRaster resultRaster;
    // A writable raster is wrapped without copying here; the snapshot is taken in the
    // BufferedImage overload.
    if(raster instanceof WritableRaster) {
      resultRaster = (WritableRaster)raster;
    }
    else {
      resultRaster = raster.createCompatibleWritableRaster();
      resultRaster.setRect(raster);
    }
    
    final BufferedImage result = new BufferedImage(sourceCM, resultRaster, sourceCM.isAlphaPremultiplied(), null);
    addDebugResult(result, message);
  }
  
  public void addDebugResult(Image image, String message) {
    final RenderedImage rendering = image.getRenderable().createRendering(DEFAULT_RENDER_CONTEXT);
    final Raster dataImage = rendering.getData();
    addDebugResult(dataImage, rendering.getColorModel(), message);
  }
}
