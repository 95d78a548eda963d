package com.belsatro.jadice.document.model;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.internal.render.DocumentModelStatistics;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The DocumentModelInfo provides some statistical information about a document
 * or part of a document.
 * 
 */
public class DocumentModelInfo {
  /** The statistics data we provide */
  private final DocumentModelStatistics statistics;

  /**
   * Retrieves some basic statistics about the given page segment.
   * 
   * @return the statistics about the given page segment
   */
  public static DocumentModelInfo get(PageSegment root) {
    // Both factories only wrap the result of DocumentModelStatistics.get, which does the
    // traversal; this class adds no computation of its own.
    return new DocumentModelInfo(DocumentModelStatistics.get(root));
  }

  /**
   * Retrieves some basic statistics about the given page.
   * 
   * @return the statistics about the given page
   */
  public static DocumentModelInfo get(Page root) {
    return new DocumentModelInfo(DocumentModelStatistics.get(root));
  }

  /**
   * Private, so instances come only from the two get factories and always wrap whatever
   * DocumentModelStatistics.get returned for that root.
   */
  private DocumentModelInfo(DocumentModelStatistics statistics) {
    this.statistics = statistics;
  }

  /**
   * Returns the total number of images in the segment
   * 
   * @return The number of images found in this segment.
   */
  public int getNumberOfImages() {
    return statistics.getNumberOfImages();
  }

  /**
   * Returns the maximum image resolution found during the segment traversal
   * 
   * @return The maximum image resolution found in the segment.
   */
  public Resolution getMaximumImageResolution() {
    return statistics.getMaximumImageResolution();
  }

  /**
   * Returns the minimum image resolution found during the segment traversal
   * 
   * @return The minimum image resolution found in the segment.
   */
  public Resolution getMinimumImageResolution() {
    return statistics.getMinimumImageResolution();
  }

  /**
   * Returns all bounding boxes of regions with completely transparent pixels
   * 
   * @return a list of bounding boxes
   */
  public java.util.List<Rectangle2D> getTransparentRegions() {
    // The list is passed through exactly as the statistics object returns it; this class makes no
    // copy, so callers reach that same list.
    return statistics.getTransparentRegions();
  }

  /**
   * Returns all bounding boxes of regions with semi-transparent pixels
   * 
   * @return a list of bounding boxes
   */
  public java.util.List<Rectangle2D> getTranslucentRegions() {
    return statistics.getTranslucentRegions();
  }

  /**
   * Determines whether the processed segment was colored or not.
   * 
   * @return the coloredness of the segment
   */
  public boolean isColored() {
    return statistics.isColored();
  }
}
