/*
 * Immutable value that describes how a view is fitted: one of four modes, four optional bounds, a
 * required reference corner and a bounding-box flag. The constructor rejects a null mode or corner
 * but accepts null bounds. equals and hashCode cover all seven fields, so two instructions built
 * from equal arguments compare equal and hash alike.
 */
package com.belsatro.jadice.document.internal.instruction;

import com.belsatro.util.base.Corner;
import com.belsatro.util.base.Objects;

public class FitInstruction implements Instruction {
  /**
   * Selects the fit strategy; the bounds are carried alongside whatever mode is chosen.
   */
  public enum Mode {
    FIT,
    FIT_ROI,
    FIT_HORIZONTALLY,
    FIT_VERTICALLY;
  }

  private final Mode    mode;
  private final Number  left;
  private final Number  bottom;
  private final Number  right;
  private final Number  top;
  private final Corner  refCorner;
  private final boolean useBoundingBox;

  /**
   * Only mode and refCorner go through assertNotNull; left, bottom, right and top may be null, and
   * equals and hashCode treat null as a value of its own.
   */
  public FitInstruction(final Mode mode, final Number left, final Number bottom, final Number right, final Number top, final Corner refCorner, final boolean useBoundingBox) {
    Objects.assertNotNull("mode", mode);
    this.mode = mode;

    this.left = left;
    this.bottom = bottom;
    this.right = right;
    this.top = top;

    Objects.assertNotNull("refCorner", refCorner);
    this.refCorner = refCorner;

    this.useBoundingBox = useBoundingBox;
  }

  public Mode getMode() {
    return mode;
  }

  public Number getLeft() {
    return left;
  }

  public Number getBottom() {
    return bottom;
  }

  public Number getRight() {
    return right;
  }

  public Number getTop() {
    return top;
  }

  public Corner getRefCorner() {
    return refCorner;
  }

  public boolean isUseBoundingBox() {
    return useBoundingBox;
  }

  @Override
  public String toString() {
    return "FitInstruction [mode=" + mode + ", left=" + left + ", bottom=" + bottom + ", right=" + right + ", top=" + top + ", refCorner=" + refCorner + ", useBoundingBox=" + useBoundingBox + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Standard 31-multiplier scheme: each field's hash, or 0 for null, is folded in one after
    // another.
    result = prime * result + ((bottom == null) ? 0 : bottom.hashCode());
    result = prime * result + ((left == null) ? 0 : left.hashCode());
    result = prime * result + ((mode == null) ? 0 : mode.hashCode());
    result = prime * result + ((refCorner == null) ? 0 : refCorner.hashCode());
    result = prime * result + ((right == null) ? 0 : right.hashCode());
    result = prime * result + ((top == null) ? 0 : top.hashCode());
    // 1231 and 1237 are the same values Boolean.hashCode uses for true and false.
    result = prime * result + (useBoundingBox ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Exact class comparison, so an instance of a subclass never equals a plain FitInstruction.
    if (getClass() != obj.getClass()) return false;
    final FitInstruction other = (FitInstruction)obj;
    if (bottom == null) {
      if (other.bottom != null) return false;
    } else if (!bottom.equals(other.bottom)) return false;
    if (left == null) {
      if (other.left != null) return false;
    } else if (!left.equals(other.left)) return false;
    // Mode is compared by identity, which for enum constants gives the same result as equals.
    if (mode != other.mode) return false;
    if (refCorner != other.refCorner) return false;
    if (right == null) {
      if (other.right != null) return false;
    } else if (!right.equals(other.right)) return false;
    if (top == null) {
      if (other.top != null) return false;
    } else if (!top.equals(other.top)) return false;
    if (useBoundingBox != other.useBoundingBox) return false;
    return true;
  }

}
