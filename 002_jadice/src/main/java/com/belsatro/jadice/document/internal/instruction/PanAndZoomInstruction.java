/*
 * Immutable value carrying a pan position and zoom factor plus a reference corner. Position and
 * zoom may each be null; the corner may not. equals and hashCode compare all four fields, so
 * instructions with equal values are interchangeable as keys.
 */
package com.belsatro.jadice.document.internal.instruction;

import com.belsatro.util.base.Corner;
import com.belsatro.util.base.Objects;

public class PanAndZoomInstruction implements Instruction {
  private final Number xPosition;
  private final Number yPosition;
  private final Number zoom;
  private final Corner  refCorner;

  /**
   * Defaults the reference corner to NORTHWEST, so the position is taken from that corner.
   */
  public PanAndZoomInstruction(final Number xPosition, final Number yPosition, final Number zoom) {
    this(xPosition, yPosition, zoom, Corner.NORTHWEST);
  }

  /**
   * Only refCorner is checked; a null xPosition, yPosition or zoom is stored as is.
   */
  public PanAndZoomInstruction(final Number xPosition, final Number yPosition, final Number zoom, final Corner refCorner) {
    this.xPosition = xPosition;
    this.yPosition = yPosition;
    this.zoom = zoom;
    Objects.assertNotNull("refCorner", refCorner);
    this.refCorner = refCorner;
  }

  public Number getXPosition() {
    return xPosition;
  }

  public Number getYPosition() {
    return yPosition;
  }

  public Number getZoom() {
    return zoom;
  }

  public Corner getRefCorner() {
    return refCorner;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds each field's hash, with 0 for null, using the 31 multiplier; the field order differs
    // from equals, which does not affect the result.
    result = prime * result + ((xPosition == null) ? 0 : xPosition.hashCode());
    result = prime * result + ((yPosition == null) ? 0 : yPosition.hashCode());
    result = prime * result + ((refCorner == null) ? 0 : refCorner.hashCode());
    result = prime * result + ((zoom == null) ? 0 : zoom.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Exact class comparison, so a subclass instance is never equal to a PanAndZoomInstruction.
    if (getClass() != obj.getClass()) return false;
    final PanAndZoomInstruction other = (PanAndZoomInstruction)obj;
    if (xPosition == null) {
      if (other.xPosition != null) return false;
    } else if (!xPosition.equals(other.xPosition)) return false;
    if (refCorner != other.refCorner) return false;
    if (yPosition == null) {
      if (other.yPosition != null) return false;
    } else if (!yPosition.equals(other.yPosition)) return false;
    if (zoom == null) {
      if (other.zoom != null) return false;
    } else if (!zoom.equals(other.zoom)) return false;
    return true;
  }
}
