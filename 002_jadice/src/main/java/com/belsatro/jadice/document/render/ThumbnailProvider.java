package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.Page;
import com.belsatro.util.concurrent.tasks.TaskExecutor;

import java.awt.image.RenderedImage;

/**
 * The ThumbnailProvider is responsible to scale of a given page to a thumbnail of at
 * least size {@link #DEFAULT_THUMB_WIDTH} and {@link #DEFAULT_THUMB_HEIGHT}. The resulting
 * PageImage should keep aspect ratio of the source page's size. Depended on the
 * image characteristics and the specific implementation the resulting image may be
 * \(far\) bigger than the minimum.
 *
 */
public interface ThumbnailProvider {

  /**
   * The default width of a thumbnail is 100 pixels.
   */
  public static final int DEFAULT_THUMB_WIDTH = 100;

  /**
   * The default height of a thumbnail is 140 pixels.
   */
  public static final int DEFAULT_THUMB_HEIGHT = 140;

  /**
   * Provides a scaled variant of the page source.
   * 
   * @param page to provide as thumbnail.
   * @param executor executor that controls the progress and execution of the thumbnail provider.
   * @param rs rendering controls to use when rendering a scale sensitive image.
   * @param useBestPossible flag if thumbnail provider should try to provide an image
   *        of best possible quality.
   * @return an scaled RenderedImage.
   */
  public RenderedImage getThumbnail(Page page, TaskExecutor<Page> executor, RenderControls rs, boolean useBestPossible);
}
