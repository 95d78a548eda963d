package com.belsatro.jadice.swing.lazy;

import com.belsatro.jadice.document.Page;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Painting tool that can be used by PageView to render a placeholder image 
 * that hides the actual page content during lazy load operations.
 * Currently the placeholder image is rendered only for pages that have 
 * the property <code>"LazyLoading"</code> set to {@link Boolean#TRUE}.    
 */
public class LazyLoadPagePlaceholderTool extends AbstractPlaceholderTool {

  private static final Logger log = LoggerFactory.getLogger(LazyLoadPagePlaceholderTool.class);
  private static final BufferedImage defaultPlaceholderImage;

  static {
    // as the tool is most often used in the lazy loading scenario, here's a
    // reasonable default placeholder image
    BufferedImage img = null;
    try {
      // only the first frame of the GIF is used
      MemoryCacheImageInputStream iis = new MemoryCacheImageInputStream(LazyLoadPagePlaceholderTool.class
          .getResourceAsStream("/com/belsatro/jadice/resources/graphics/loading.gif"));
      // next() throws NoSuchElementException if no reader accepts the stream. A missing resource
      // fails earlier, when the stream is created. Both are caught below.
      ImageReader reader = ImageIO.getImageReaders(iis).next();
      reader.setInput(iis);
      img = reader.read(0);
    } catch (Throwable e) {
      log.fatal("Should not happen: can't load default placeholder image." + e.getMessage());
    }

    // If loading failed, this stays null. The constructor then passes null to setPlaceholderImage,
    // which throws IllegalArgumentException.
    defaultPlaceholderImage = img;
  }

  /**
   * Creates a new placeholder tool that is configured with a default placeholder image.
   */
  public LazyLoadPagePlaceholderTool() {
    setPlaceholderImage(defaultPlaceholderImage);
  }

  /**
   * This implementation returns <code>true</code> for all pages that are
   * currently flagged with the <code>"LazyLoading"</code> property.
   */
  @Override
  protected boolean doRenderPlaceholder(Page p) {
    // The super check runs first, so p is known to be non-null before its properties are read.
    if (super.doRenderPlaceholder(p)) {
      // A missing property or FALSE means no placeholder. The cast requires the property value to
      // be a Boolean.
      Boolean lazyLoading = (Boolean) p.getProperties().get("LazyLoading");
      // paint place holder?
      return lazyLoading != null && lazyLoading;
    }

    return false;
  }

}
