package com.belsatro.jadice.appbase.preview;

import com.belsatro.jadice.swing.thumbnailview.AbstractThumbnailRenderer;
import com.belsatro.jadice.swing.thumbnailview.BasicThumbnailRenderer;

/**
 * A Swing component for rendering a page
 */
public class PreviewThumbnailRenderer extends BasicThumbnailRenderer
{
  private static final long serialVersionUID = 1L;

  public PreviewThumbnailRenderer()
  {
    // Sets the icon that paints the thumbnail; this renderer is its enclosing instance.
    setIcon(new AbstractThumbnailRenderer.BasicThumbnailRendererIcon());
  }
}
