package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * Implementers of this interface allow to redirect the head of a
 * source pipeline to a supplied {@link SeekableInputStream}s
 * and a specific ROI.
 * <p> This is used by tiling images, which replace a single seekable stream
 * by multiple seekable streams, each one for every tile.
 */
public interface SourceSettable {
  /**
   * Width and height give the size of the tile read next; TileMergeImage holds the implementer's
   * lock while setting and reading.
   */
  public void setSource(SeekableInputStream[] segments, int width, int height);

}
