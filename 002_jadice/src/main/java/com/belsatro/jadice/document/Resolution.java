package com.belsatro.jadice.document;

import com.belsatro.jadice.document.util.FloatDimension;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;

/**
 * <p>
 * The {@link Resolution} describes points per {@link #unit} in the horizontal and vertical dimension.
 * </p>
 * <p>
 * For example to transform from a <code>srcResolution</code> to a <code>destResolution</code> in pixels you should do
 * this:
 * 
 * <pre>
 * int srcWidth;
 * int srcHeight;
 * 
 * // ...
 * 
 * AffineTransform t = srcResolution.createTransform(destResolution);
 * 
 * Point transformedDot = t.transform(new Point(srcWidth, srcHeight), null);
 * int destWidth = Math.round(transformedDot.x);
 * int destHeight = Math.round(transformedDot.y);
 * </pre>
 * 
 * </p>
 * 
 * The <code>Resolution</code> is expressed as points per {@link #unit}. For example, an A4 page with 300 dots per inch
 * on each the vertical and the horizontal axes can be described in two equivalent manners:
 * <ul>
 * <li><code>new Resolution(300, 300)</code> (default unit Inches)</li>
 * <li><code>new Resolution(118, 118, Unit.Centimeter)</code> (approximately 118 pixels per centimeter)</li>
 * </ul>
 * <p>
 * Since {@link Resolution} is immutable, {@link #convertTo(Unit)} instatiates a new instance.
 * </p>
 * 
 *
 */
public class Resolution {

  private final float horizontal;

  private final float vertical;

  private final Unit unit;

  /**
   * A well-known DPI value
   */
  public Resolution() {
    // 7200 points per inch equals 100 per typographic point, the same factor as
    // Unit.JadiceDocumentUnit.
    this(7200, 7200, Unit.Inch);
  }

  /**
   * A well-known DPI value
   * 
   * @param horizontal
   *          the horizontal dpi
   * @param vertical
   *          the vertical dpi
   */
  public Resolution(final float horizontal, final float vertical) {
    this(horizontal, vertical, Unit.Inch);
  }

  /**
   * @param horizontal
   *          the horizontal dpi
   * @param vertical
   *          the vertical dpi
   * @param unit
   *          the {@link Unit}
   */
  public Resolution(final float horizontal, final float vertical, final Unit unit) {
    if (null == unit) {
      throw new IllegalArgumentException("Unit must not be null");
    }
    this.horizontal = horizontal;
    this.vertical = vertical;
    this.unit = unit;
    // Validation runs only after all fields are set, because the check reads the fields rather
    // than the arguments.
    assertComponentsValid();
  }

  /**
   * Checks the two resolution components for validity.
   */
  protected void assertComponentsValid() {
    // Zero and negative components are rejected. The method is protected and called from
    // constructors, so an override runs before a subclass's own fields are initialized.
    if (horizontal <= 0 || vertical <= 0)
      throw new IllegalArgumentException("Both of the resolution components must not be smaller or equals than zero");
  }

  /**
   * @param size
   *          the horizontal (width) and vertical (height) resolution
   * @param unit
   *          the new {@link Unit}
   */
  public Resolution(final Dimension2D size, final Unit unit) {
    if (null == unit || null == size) {
      throw new IllegalArgumentException("Unit/dimension must not be null");
    }
    this.horizontal = (float) size.getWidth();
    this.vertical = (float) size.getHeight();
    this.unit = unit;
    assertComponentsValid();
  }

  /**
   * @param res
   *          the X and Y dpi value
   */
  public Resolution(final float res) {
    this(res, res, Unit.Inch);
  }

  /**
   * Returns a copy of this resolution.
   */
  @Override
  public Resolution clone() {
    // A new Resolution is always built from getX, getY and getUnit, so the result is never a
    // subclass instance.
    return new Resolution(getX(), getY(), getUnit());
  }

  @Override
  public String toString() {
    return getX() + " x " + getY() + " points per " + getUnit();
  }

  /**
   * Returns this resolution as an awt.Dimension (x = horizontal, y = vertical).
   * 
   * @return this resolution as an awt.Dimension (x = horizontal, y = vertical).
   */
  @Deprecated
  public Dimension toDimension() {
    // Each component is rounded to the nearest int, so 299.6 becomes 300.
    return new Dimension(Math.round(horizontal), Math.round(vertical));
  }

  /**
   * Returns the current unit.
   * 
   * @return the current unit.
   */
  public Unit getUnit() {
    return unit;
  }

  /**
   * Converts this resolution to the given dpi <code>unit</code>.
   * 
   * @param unit
   *          the dpi to which to convert this resolution.
   * 
   * @return a new resolution instance which is the converted value to the given <code>unit</code> of dpi.
   */
  public Resolution convertTo(final Unit unit) {
    if (unit.equals(this.unit)) {
      // The instance is immutable, so the same object can be returned instead of a copy.
      return this;
    }
    // 1/x is the size of one point in this unit. That size is converted and then inverted back
    // into a density. For example, 300 per Inch gives 1/300 inch, which is 2.54/300 ≈ 0.008467 cm,
    // giving about 118.11 per Centimeter.
    return new Resolution(1 / this.unit.convertTo(unit, 1 / getX()), 1 / this.unit.convertTo(unit, 1 / getY()), unit);
  }

  /**
   * Calculates the size of a dimension with <code>this</code> resolution.
   * 
   * @param size
   *          the dimension in points
   * @return a new dimension given in this resolution's unit.
   */
  public Dimension2D getSize(final Dimension2D size) {
    // Points divided by points per unit give a size in this unit. For example, 2480 x 3508 at 300
    // per Inch gives about 8.27 x 11.69 inches.
    return new FloatDimension(size.getWidth() / getX(), size.getHeight() / getY());
  }

  /**
   * Converts a dimension in this resolution into another unit.
   * 
   * @param size
   *          the size
   * @param newUnit
   *          the unit the size should be transformed to
   * 
   * @return a new instance of {@link Dimension2D} transformed to the given unit.
   */
  public Dimension2D getSize(final Dimension2D size, final Unit newUnit) {
    // The size is first taken into this unit as above and then converted to newUnit. For example,
    // 300 points at 300 per Inch is 1 inch, which is 2.54 in Centimeter.
    return new FloatDimension(unit.convertTo(newUnit, size.getWidth() / getX()), unit.convertTo(newUnit,
        size.getHeight() / getY()));
  }

  /**
   * Returns the resolution horizontally.
   * 
   * @return Returns the horizontal.
   */
  public float getX() {
    return horizontal;
  }

  /**
   * Returns the resolution vertically.
   * 
   * @return Returns the vertical.
   */
  public float getY() {
    return vertical;
  }

  /**
   * @return the bigger of x or y resolution
   */
  public float getMax() {
    return Math.max(getY(), getX());
  }

  /**
   * @return the smaller of x or y resolution
   */
  public float getMin() {
    return Math.min(getY(), getX());
  }

  /**
   * @return whether this is a homogenous resolution
   */
  public boolean isHomogenous() {
    return getX() == getY();
  }

  /**
   * Returns an {@link AffineTransform} to transform the dimensions given in {@link Unit#JadiceDocumentUnit}.
   * 
   * @param dimension
   *          the current dimension
   * 
   * @return an {@link AffineTransform} to transform the dimensions given in {@link Unit#JadiceDocumentUnit}.
   */
  public AffineTransform createBaseTransform(final Dimension2D dimension) {
    return createTransform(dimension, Unit.JadiceDocumentUnit);
  }

  /**
   * Creates a transformation, that transforms <code>size</code> (given in this Resolution) to the destination
   * resolution <code>destResolution</code>.
   * 
   * For example: If you want to have an A4 in the resolution of 600 x 600 dpi, you should do as follows:
   * 
   * <pre>
   * final Resolution a4Res = new Resolution(8.25f, 11.75f, Unit.Inch);
   * final Resolution tgtRes = new Resolution(600, 600, Unit.Inch);
   * </pre>
   * 
   * @param destResolution
   *          the destination resolution
   */
  public AffineTransform createTransform(final Resolution destResolution) {
    // With both resolutions in the same unit, each axis scales by destination over source. For
    // example, 600 over 300 gives 2.
    final Resolution source = convertTo(destResolution.getUnit());
    return AffineTransform.getScaleInstance(destResolution.getX() / source.getX(),
        destResolution.getY() / source.getY());
  }

  /**
   * Creates an {@link AffineTransform} that transforms <code>srcSize</code> by this resolution.
   * 
   * @param srcSize
   *          the source size to transform
   * @param srcSizeUnit
   *          the unit oif the size to transform
   * 
   * @return the AffineTransform to transform srcSize into this current resolution
   */
  public AffineTransform createTransform(final Dimension2D srcSize, final Unit srcSizeUnit) {
    // Each axis divides the source extent by this resolution's component, after converting that
    // component from srcSizeUnit into this resolution's unit.
    return AffineTransform.getScaleInstance(srcSize.getWidth() / unit.convertFrom(srcSizeUnit, getX()),
        srcSize.getHeight() / unit.convertFrom(srcSizeUnit, getY()));
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Float.floatToIntBits(horizontal);
    result = prime * result + (unit == null ? 0 : unit.hashCode());
    result = prime * result + Float.floatToIntBits(vertical);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Resolution other = (Resolution) obj;
    // Enum constants are singletons, so identity comparison matches equals. Note that 300 per Inch
    // and about 118.11 per Centimeter are not equal here, because the units differ.
    if (unit != other.unit)
      return false;
    if (Float.floatToIntBits(horizontal) != Float.floatToIntBits(other.horizontal))
      return false;
    if (Float.floatToIntBits(vertical) != Float.floatToIntBits(other.vertical))
      return false;
    return true;
  }
}
