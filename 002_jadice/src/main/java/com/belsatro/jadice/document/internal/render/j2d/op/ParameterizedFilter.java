package com.belsatro.jadice.document.internal.render.j2d.op;

import com.belsatro.util.base.Numbers;

/**
 * This class provides functions for applying a filter.
 *
 */
class ParameterizedFilter {
  
  final Filter filter;
  
  /**
   * Scale of the filter in data units.
   */
  final double scale;
  
  /**
   * Effective support of the filter for one scanline in data units.
   */
  final double support;

  /**
   * Width of the filter in data units.
   */
  final int width;
  
  /**
   * Create a filter with the given parameters.
   *
   * @param filter
   *          the filter to apply.
   * @param scale
   *          the scale of the data target to source data.
   */
  public ParameterizedFilter(final Filter filter, final double scale) {
    this.filter = filter;
    // Shrinking widens the filter. A scale of 0.5 doubles it (blur * 2), while any scale of 1 or
    // more leaves it at blur.
    this.scale = filter.blur * Math.max(1, 1 / scale);
    // A support of at least 0.5 keeps the filter covering at least one sample.
    this.support = Math.max(0.5, this.scale * filter.support);
    // For example, a support of 1.5 gives a width of 3.
    this.width = (int) Math.ceil(2 * support);
  }
  
  public ParameterizedFilter(Filter filter,
                             double scale,
                             double support,
                             int width) {
    super();
    this.filter = filter;
    this.scale = scale;
    this.support = support;
    this.width = width;
  }
  
  /**
   * Applies the filter function at the given position. The source scanline sample width is used to scale the filter
   * function down.
   *
   * @param center
   *          the center position of the filter function.
   * @param index
   *          the pixel position.
   * @return a filter value for the given position.
   */
  public double eval(final double center, final int index) {
    // index + 0.5 samples at the pixel centre. Dividing by scale stretches the filter to data
    // units.
    return filter.fWindowed((index + 0.5 - center) / scale);
  }
  
  /**
   * Calculates the minimal index affected by the filter function at the given position.
   *
   * @param center
   *          filter position.
   * @return the minimal affected index.
   */
  public int minIndex(final double center) {
    // With center 10.2 and support 1.5, the affected indices run from 8 to 12.
    return Numbers.floor(center - support);
  }
  
  /**
   * Calculates the maximal index affected by the filter function at the given position.
   *
   * @param center
   *          filter position.
   * @return the maximal affected index.
   */
  public int maxIndex(final double center) {
    return Numbers.ceil(center + support);
  }
}
