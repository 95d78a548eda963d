package com.belsatro.jadice.document.render;

/**
 * The filters images can be resampled with when they are scaled.
 */
public enum FilterType {
  /** Nearest neighbour when enlarging, plain averaging when reducing. */
  Box,
  /** Linear interpolation; the default. */
  Triangle,
  /** The Mitchell-Netravali cubic: sharper than Triangle, hardly any ringing. */
  Mitchell;

  private static volatile FilterType defaultFilterType = Triangle;

  public static FilterType getDefaultFilterType() {
    return defaultFilterType;
  }

  public static void setDefaultFilterType(FilterType type) {
    defaultFilterType = type;
  }
}
