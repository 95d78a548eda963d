package com.belsatro.jadice.document;

import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.base.Identifiable;

import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

/**
 * The content of a page is stored within at least one "Segment".
 */
public interface PageSegment extends PropertiesProvider, MetadataProvider,
    PermissionsProvider<PageSegment>, Identifiable {

  /**
   * The Source represents the backend document. Multiple PageSegments can have the same
   * PageSegmentSource.
   */
  PageSegmentSource getSource();

  /**
   * Returns the size of this segment.
   */
  Dimension2D getSize();

  /**
   * Get the bounds for the segment.
   * 
   * @return the bounds of this segment.
   * @see #getSize()
   */
  Rectangle2D getBounds();

  /**
   * @return whether this segment is an auxiliary segment.
   */
  boolean isAuxiliary();

}
